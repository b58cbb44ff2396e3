#!/bin/bash
# Unpacks the Android libraries (AARs), builds the iconv stand-in and runs aapt, which makes every R
# class and the resource package that Robolectric loads. Run by Maven in generate-sources.
set -euo pipefail
out="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/aar-res" "$out/native"
res_args=()
packages="com.evvetia.library:com.evvetia.library.api:com.evvetia.library.currencies:com.evvetia.library.payments"
for aar in "$out"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$out/aar-res/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Robolectric brings androidx.test's AARs at test scope: their classes go to the tests only.
    dest="$out/classes"
    case "$name" in androidx.test*) dest="$out/test-classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    case "$name" in androidx.test*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$packages"
# SIMScanActivity loads the native library iconv; its stand-in is an empty library.
if [ -f stubs/android/iconv/iconv.c ]; then
    gcc -shared -fPIC -o "$out/native/libiconv.so" stubs/android/iconv/iconv.c
fi
