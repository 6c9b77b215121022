#!/usr/bin/env bash
# Lays out a drive folder (the stand-in for this machine's drive C:) in DIR: the Library 1.7,
# CROSSUPD and cross_jv folders with the Windows program stand-ins. Usage: stubs/drive.sh DIR
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1" && cd "$1"
mkdir -p C:/L17 C:/CROSSUPD/WORK C:/CROSSUPD/CUSTINFO C:/cross_jv/UTIL C:/CROSS_REPORTS
for p in C:/L17/L17.EXE C:/L17/Combine.exe C:/L17/Repair.exe C:/CROSS_REPORTS/L17UACCN.EXE \
         C:/CROSSUPD/CL_REINSTALL.exe; do
    cp "$stubs/windows/program" "$p"
    chmod +x "$p"
done
