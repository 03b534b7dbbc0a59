#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1/aar-files/{main,test}: classes.jar and libs/*.jar go into
# $1/classes (main) or $1/test-classes (test); res/, AndroidManifest.xml and R.txt stay in $1/aar/{main,test}/NAME.
set -euo pipefail
target=$1
for kind in main test; do
  case $kind in main) out=$target/classes ;; test) out=$target/test-classes ;; esac
  mkdir -p "$out"
  for aar in "$target"/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$target/aar/$kind/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$out"
    done
    rm -rf "$dir"/classes.jar "$dir"/libs "$dir"/jni
  done
done
