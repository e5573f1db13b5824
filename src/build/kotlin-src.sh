#!/usr/bin/env bash
# Copies src/main/java to target/kotlin-src, less the files listed in src/build/excluded.txt
# (one path under src/main/java a line; '#' starts a comment) and, for a local build, in the file
# that $VW_EXCLUDE_MORE names. Kotlin compiles the copy, so a file joins the build by leaving the list.
# usage: kotlin-src.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1; OUT=$2/kotlin-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
cat "$BASE/src/build/excluded.txt" ${VW_EXCLUDE_MORE:+"$VW_EXCLUDE_MORE"} | sed -e 's/#.*//' -e 's/[[:space:]]*$//' | while read -r f; do
  [ -n "$f" ] && rm -f "$OUT/$f"
done
