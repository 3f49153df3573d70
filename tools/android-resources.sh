#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes onto target/classes, their res for aapt) and runs
# Debian's aapt over the app's resources and theirs: R classes for every package from one resource
# table, and target/discplus.ap_ for Robolectric's binary resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/aars-unpacked" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=jp.co.calnera.discpluslib:jp.co.welnono.ulizaplayer
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars-unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]; }
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
# Test-scoped AARs (Robolectric's androidx.test parts): classes only, onto the test class path.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$target/test-aar-classes.jar"
    unzip -qq -o "$target/test-aar-classes.jar" -x 'META-INF/*' -d "$target/test-classes" || [ $? -eq 11 ]
done
rm -f "$target/test-aar-classes.jar"
# git keeps no empty folder: a fresh clone has no assets folder until something is put in it.
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/discplus.ap_" \
    --extra-packages "$packages"
