#!/usr/bin/env bash
# The README's test command: builds and tests each program (flavour) in its own build folder.
set -euo pipefail
cd "$(dirname "$0")/.."
for flavor in ${FLAVORS:-play}; do
  echo "== $flavor"
  mvn -B test -Dflavor="$flavor" -Dbuild.dir="$PWD/target/$flavor"
done
