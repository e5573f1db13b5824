#!/usr/bin/env bash
# Copies src/main/java to target/kotlin-src, less the files listed in src/build/excluded.txt
# (one path under src/main/java a line; '#' starts a comment). Kotlin compiles the copy, so a
# file joins the build by leaving that list.
# usage: kotlin-src.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1; OUT=$2/kotlin-src
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASE/src/main/java/." "$OUT/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASE/src/build/excluded.txt" | while read -r f; do
  [ -n "$f" ] && rm -f "$OUT/$f"
done
