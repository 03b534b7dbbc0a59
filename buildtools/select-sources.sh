#!/usr/bin/env bash
# Links the files named in app/sources.txt (paths under src/main/java, '#' starts a comment) into
# app/target/selected/java, the one source root that kotlinc, kapt and javac compile.
set -euo pipefail
cd "$(dirname "$0")/.."
out=app/target/selected/java
rm -rf "$out"; mkdir -p "$out"
grep -v '^\s*\(#\|$\)' app/sources.txt | while read -r f; do
  [ -f "src/main/java/$f" ] || { echo "sources.txt: no file src/main/java/$f" >&2; exit 1; }
  mkdir -p "$out/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$out/$f"
done
