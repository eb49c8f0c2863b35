#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar, puts their classes in TARGET/classes,
# and makes R and the resource APK with Debian's aapt. Run by the build: bash aapt.sh TARGET
set -euo pipefail
cd "$(dirname "$0")"
target=$1
out=$target/aar-unpacked
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
