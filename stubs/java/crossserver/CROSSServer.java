/*
 * REPLACEMENT of the CROSS server (a server this project cannot reach), for this machine only:
 * a small working server on localhost that keeps its data in a folder it is given.
 *
 *     java -cp target/l17-helper.jar crossserver.CROSSServer PORT DATA_FOLDER
 *
 * POST /CROSS/rest/L17/<TYPE>, multipart/form-data, with the headers custID and licName: any
 * non-empty pair signs in (otherwise 401), and each pair has a folder of its own under DATA_FOLDER.
 * Databases arrive as the base64-encoded (optionally gzipped) part DATA and go back as raw DATA parts.
 *   IBACKUP      keeps the database as the machine's LATEST_BACKUP for its path; the previous one
 *                stays as a dated backup. Answers the copy kept as DATA.
 *   IGETBACKUPS  answers LOB: machines, "|", machine|dbpath, "|", machine|dbpath|backup (date).
 *   IRESTORE     answers the backup named by machineName, dbPath, databaseName, backupVersion.
 *   IREBUILD     answers the database copied table by table, keys and indexes too, into a fresh
 *                Access file (Jackcess).
 *   GETUPDATES   sends the files published in DATA_FOLDER/published whose hash differs from the
 *                client's, the customer's CUSTINFO files zipped (ZBCI_421) when they differ from
 *                CIhash, and the headers SEQ (the steps: INSTALL, and UPDATE, or DROPIN for a CL update
 *                whose MODE.txt says DROPIN) and MODE. A DROPIN update stays in SEQ, without the file
 *                once the client holds it, until the client runs it (CLhash_run).
 *   UPLOADCUSTINFO / DELETECUSTINFO keep the customer's CUSTINFO files.
 */
package crossserver;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Index;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@javax.ws.rs.Path("/CROSS/rest/L17")
public class CROSSServer {

    static java.nio.file.Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(data.resolve("published"));
        JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + args[0] + "/"),
                new ResourceConfig(CROSSServer.class).register(MultiPartFeature.class));
        System.out.println("CROSS server replacement on port " + args[0] + ", data in " + data);
    }

    @POST
    @javax.ws.rs.Path("{type}")
    public Response request(@PathParam("type") String type, @HeaderParam("custID") String custID,
            @HeaderParam("licName") String licName, @javax.ws.rs.core.Context javax.ws.rs.core.HttpHeaders h,
            FormDataMultiPart body) throws Exception {
        if (custID == null || custID.trim().isEmpty() || licName == null || licName.trim().isEmpty()) {
            return Response.status(401).entity("Customer information required").type(MediaType.TEXT_PLAIN).build();
        }
        try {
            return serve(type, data.resolve(safe(custID.trim() + "_" + licName.trim())), h, body);
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().entity(e.toString()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    Response serve(String type, java.nio.file.Path cust, javax.ws.rs.core.HttpHeaders h, FormDataMultiPart body) throws Exception {
        switch (type) {
        case "IBACKUP": {
            java.nio.file.Path dir = cust.resolve("backups").resolve(safe(h.getHeaderString("machineName")))
                    .resolve(key(h.getHeaderString("restoreTo") + "/" + h.getHeaderString("backupFileName")));
            Files.createDirectories(dir);
            java.nio.file.Path latest = dir.resolve("LATEST_BACKUP");
            if (Files.exists(latest)) {
                Files.move(latest, dir.resolve(new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date(Files.getLastModifiedTime(latest).toMillis()))));
            }
            Files.write(latest, received(body));
            return answer(part("DATA", Files.readAllBytes(latest), null));
        }
        case "IGETBACKUPS": {
            StringBuilder machines = new StringBuilder(), dbs = new StringBuilder(), backups = new StringBuilder();
            java.nio.file.Path root = cust.resolve("backups");
            for (java.nio.file.Path m : list(root)) {
                machines.append(m.getFileName()).append('\n');
                for (java.nio.file.Path db : list(m)) {
                    dbs.append(m.getFileName()).append('|').append(db.getFileName()).append('\n');
                    for (java.nio.file.Path b : list(db)) {
                        backups.append(m.getFileName()).append('|').append(db.getFileName()).append('|').append(b.getFileName())
                                .append(" (").append(new Date(Files.getLastModifiedTime(b).toMillis())).append(")\n");
                    }
                }
            }
            return answer(part("LOB", (machines + "|\n" + dbs + "|\n" + backups).getBytes(StandardCharsets.UTF_8), null));
        }
        case "IRESTORE": {
            java.nio.file.Path b = cust.resolve("backups").resolve(safe(h.getHeaderString("machineName")))
                    .resolve(key(h.getHeaderString("dbPath") + "," + h.getHeaderString("databaseName")))
                    .resolve(safe(h.getHeaderString("backupVersion")));
            if (!Files.isRegularFile(b)) {
                return Response.status(404).entity("No such backup").type(MediaType.TEXT_PLAIN).build();
            }
            return answer(part("DATA", Files.readAllBytes(b), null));
        }
        case "IREBUILD":
            return answer(part("DATA", rebuild(received(body)), null));
        case "UPLOADCUSTINFO": {
            java.nio.file.Path f = cust.resolve("CUSTINFO").resolve(safe(h.getHeaderString("folder"))).resolve(safe(h.getHeaderString("fileName")));
            Files.createDirectories(f.getParent());
            Files.write(f, received(body));
            return answer(part("OK", new byte[0], null));
        }
        case "DELETECUSTINFO":
            Files.deleteIfExists(cust.resolve("CUSTINFO").resolve(safe(h.getHeaderString("folder"))).resolve(safe(h.getHeaderString("fileName"))));
            return answer(part("OK", new byte[0], null));
        case "GETUPDATES":
            return updates(cust, h);
        default:
            return Response.status(400).entity("Unknown request " + type).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /** GETUPDATES: the published files the client lacks, the customer's CUSTINFO zip, SEQ and MODE. */
    Response updates(java.nio.file.Path cust, javax.ws.rs.core.HttpHeaders h) throws Exception {
        FormDataMultiPart mp = new FormDataMultiPart();
        java.nio.file.Path pub = data.resolve("published");
        List<String> seq = new ArrayList<>();
        java.nio.file.Path mode = pub.resolve("MODE.txt");
        String clMode = Files.exists(mode) ? new String(Files.readAllBytes(mode)).trim() : "";
        String[][] offers = { { "PIIT", "PutIconInTray.exe", "PIIThash", null },
                { "CL", "CL_UPDATE.exe", "CLhash", "DROPIN".equalsIgnoreCase(clMode) ? "DROPIN" : "UPDATE" },
                { "CI", "InstallOnline.exe", "CIN_hash", "INSTALL" } };
        for (String[] o : offers) {
            java.nio.file.Path f = pub.resolve(o[1]);
            String hash = Files.isRegularFile(f) ? sha256(Files.readAllBytes(f)) : null;
            if (hash == null || "DROPIN".equals(o[3]) && hash.equals(h.getHeaderString("CLhash_run"))) {
                continue; // not published, or dropped in already: the client runs it
            }
            if (!hash.equals(h.getHeaderString(o[2]))) {
                FormDataBodyPart p = part(o[0], Files.readAllBytes(f), new Date(Files.getLastModifiedTime(f).toMillis()));
                p.getHeaders().putSingle("hash", hash);
                p.getHeaders().putSingle("FileDate", String.valueOf(Files.getLastModifiedTime(f).toMillis()));
                mp.bodyPart(p);
            } else if (!"DROPIN".equals(o[3])) {
                continue; // held already; a drop-in held but not run yet is sequenced again, without the file
            }
            if (o[3] != null) {
                seq.add(o[3]);
            }
        }
        java.nio.file.Path ci = cust.resolve("CUSTINFO");
        if (Files.isDirectory(ci)) {
            byte[] zip = zip(ci);
            if (!sha256(zip).equals(h.getHeaderString("CIhash"))) {
                mp.bodyPart(part("ZBCI_421", zip, new Date(newest(ci))));
            }
        }
        if (mp.getBodyParts().isEmpty()) {
            mp.field("NONE", "");
        }
        return Response.ok(mp, MediaType.MULTIPART_FORM_DATA_TYPE).header("SEQ", String.join(",", seq)).header("MODE", clMode).build();
    }

    static byte[] zip(java.nio.file.Path dir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos); Stream<java.nio.file.Path> s = Files.walk(dir)) {
            for (java.nio.file.Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
                e.setTime(Files.getLastModifiedTime(f).toMillis());
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    static long newest(java.nio.file.Path dir) throws IOException {
        try (Stream<java.nio.file.Path> s = Files.walk(dir)) {
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0L);
        }
    }

    /** The database copied table by table into a fresh Access file, with its keys, indexes and autonumber values. */
    static byte[] rebuild(byte[] db) throws IOException {
        java.nio.file.Path in = Files.createTempFile("rebuild-in", ".mdb"), out = Files.createTempFile("rebuild-out", ".mdb");
        try {
            Files.write(in, db);
            Files.delete(out);
            try (Database src = DatabaseBuilder.open(in.toFile());
                    Database dst = DatabaseBuilder.create(src.getFileFormat(), out.toFile())) {
                dst.setAllowAutoNumberInsert(true);
                for (String name : src.getTableNames()) {
                    Table t = src.getTable(name);
                    TableBuilder tb = new TableBuilder(name);
                    for (Column c : t.getColumns()) {
                        tb.addColumn(new ColumnBuilder(c.getName()).setFromColumn(c));
                    }
                    for (Index i : t.getIndexes()) {
                        if (!i.isForeignKey()) {
                            IndexBuilder ib = new IndexBuilder(i.getName());
                            i.getColumns().forEach(c -> ib.addColumns(c.isAscending(), c.getName()));
                            tb.addIndex(i.isPrimaryKey() ? ib.setPrimaryKey() : i.isUnique() ? ib.setUnique() : ib);
                        }
                    }
                    Table copy = tb.toTable(dst);
                    for (com.healthmarketscience.jackcess.Row r : t) {
                        copy.addRowFromMap(r);
                    }
                }
            }
            return Files.readAllBytes(out);
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
        }
    }

    static byte[] received(FormDataMultiPart body) throws IOException {
        FormDataBodyPart p = body.getField("DATA");
        if (p == null) {
            throw new javax.ws.rs.BadRequestException("No DATA part");
        }
        byte[] b = p.getValueAs(byte[].class); // the MIME layer has undone its base64 transfer encoding
        if ("gzip".equalsIgnoreCase(p.getHeaders().getFirst("Content-Encoding"))) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(b))) {
                b = gz.readAllBytes();
            }
        }
        return b;
    }

    static FormDataBodyPart part(String name, byte[] b, Date modified) {
        FormDataContentDisposition.FormDataContentDispositionBuilder cd = FormDataContentDisposition.name(name).fileName(name).size(b.length);
        if (modified != null) {
            cd.modificationDate(modified);
        }
        return new FormDataBodyPart(cd.build(), b, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    static Response answer(FormDataBodyPart p) {
        return Response.ok(new FormDataMultiPart().bodyPart(p), MediaType.MULTIPART_FORM_DATA_TYPE).build();
    }

    static List<java.nio.file.Path> list(java.nio.file.Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<java.nio.file.Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /** A database path as the client's convertPath writes it: ^ for :, a comma for each separator. */
    static String key(String path) {
        return safe(path.trim().replace(":", "^").replace("\\\\", ",").replace("\\", ",").replace("/", ",")
                .replace("--", ",").replace("__", ",").replaceAll(",+", ","));
    }

    static String safe(String s) {
        return s == null ? "" : s.replaceAll("[/\\\\]", ",").replace("..", "_");
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
