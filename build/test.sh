#!/usr/bin/env bash
# The README's test command: builds and tests each program (flavour) in its own build folder.
# Tests named *TerminalTest run in the terminal build, *KioskTest in the voice kiosk build,
# all the others in the waiter build (the default).
set -euo pipefail
cd "$(dirname "$0")/.."
for flavor in ${FLAVORS:-evotor play voice}; do
  case $flavor in
    evotor) tests='*TerminalTest' ;;
    voice) tests='*KioskTest' ;;
    *) tests='*Test, !*TerminalTest, !*KioskTest' ;;
  esac
  echo "== $flavor: $tests"
  mvn -B test -Dflavor="$flavor" -Dbuild.dir="$PWD/target/$flavor" -Dtest="$tests" \
    -Dserver.root="${SERVER_ROOT:-http://127.0.0.1:18080}" \
    -Dsurefire.failIfNoSpecifiedTests=false "$@"
done
