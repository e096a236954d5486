#!/usr/bin/env bash
# Starts one program (evotor, play or voice) in Robolectric: see README "Starting a program".
set -euo pipefail
cd "$(dirname "$0")/.."
flavor=${1:-play}
keep=false; [ "$flavor" = evotor ] && keep=true
mvn -B -q test -Dflavor="$flavor" -Dbuild.dir="$PWD/target/$flavor" -Dtest=ProgramStart \
  -Dserver.root="${SERVER_ROOT:-http://127.0.0.1:18080}" -Dsurefire.failIfNoSpecifiedTests=false \
  -DargLine.extra="-Dstart.keep=${START_KEEP:-$keep} -Dstart.pair=${START_PAIR:-} -Dstart.png=$PWD/target/$flavor/start.png" \
  -Dsurefire.useFile=false -DtrimStackTrace=false
