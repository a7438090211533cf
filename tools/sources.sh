#!/usr/bin/env bash
# Copies src/main/java into the compiled source folder, less the files still left out of the build.
#   sources.sh <basedir> <out-dir> [relative paths...]
set -euo pipefail
BASE=$1 OUT=$2; shift 2
rm -rf "$OUT" && mkdir -p "$OUT" && cp -r "$BASE/src/main/java/." "$OUT/"
for f in $*; do rm -rf "${OUT:?}/$f"; done
