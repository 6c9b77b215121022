#!/usr/bin/env bash
# STAND-IN for the Windows desktop: starts an X server (Xvfb) with a system tray (trayer) on a free
# display, runs the given command there, then stops both. Usage: stubs/desktop.sh COMMAND [ARGS...]
set -u
exec 3>"${TMPDIR:-/tmp}/desktop.$$.display"
Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
xvfb=$!
for _ in $(seq 100); do [ -s "${TMPDIR:-/tmp}/desktop.$$.display" ] && break; sleep 0.1; done
export DISPLAY=":$(head -n1 "${TMPDIR:-/tmp}/desktop.$$.display")"
rm -f "${TMPDIR:-/tmp}/desktop.$$.display"
trayer --edge bottom --align right --widthtype request --height 24 --SetDockType true >/dev/null 2>&1 &
tray=$!
sleep 1
"$@"
rc=$?
kill "$tray" "$xvfb" 2>/dev/null
exit $rc
