#!/usr/bin/env bash
# Build step that Maven runs before compiling (generate-sources): the part of an Android build that
# Maven has no plugin for. It unpacks the AARs onto the class path, links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.ap_ (with their R classes), merges the
# assets, builds the offline recogniser's stand-in native library and writes the file that tells
# Robolectric where all of that is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main

[ -d "$CAP" ] || npm ci --no-audit --no-fund

rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/merged-assets" "$T/native" "$T/framework-res"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/generated-sources/r" \
    "$T/merged-assets" "$T/native" "$T/framework-res"

# AARs: classes.jar and libs/*.jar onto the class path (test-only AARs onto the test one); the
# main ones' res joins the link, and each package with an R.txt gets its R class.
res=()
pkgs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    out="$T/classes"
    case "$name" in androidx.test.*) out="$T/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]   # 11: no META-INF
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the short form <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Framework resources to link against: android-all 14's resource table, in an apk aapt can read
# (Debian's framework-res.apk is API 29: no foregroundServiceType="microphone", no android:lStar).
unzip -qo "$T/android-all-res.jar" resources.arsc AndroidManifest.xml -d "$T/framework-res"
(cd "$T/framework-res" && rm -f android.apk && zip -q -0 android.apk resources.arsc AndroidManifest.xml)

# Assets: the app's, Capacitor's bridge script and the offline model's stand-in files.
cp -r src/main/assets/. "$CAP/assets/." stubs/assets/. "$T/merged-assets/"

# The app's own R is the committed com/dalvabex/tici/R.java (its ids pinned by res/values/public.xml),
# so aapt writes Capacitor's R and the AARs' R classes only.
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$CAP/res" "${res[@]}" \
    -I "$T/framework-res/android.apk" \
    -A "$T/merged-assets" \
    -F "$T/resources.ap_" \
    -J "$T/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"

gcc -shared -fPIC -o "$T/native/libsherpa-onnx-jni.so" stubs/native/sherpa-onnx-jni.c

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalvabex.tici
EOF
