#!/usr/bin/env bash
# The Android build steps that Maven lacks, run from pom.xml (generate-sources) in the project folder:
# AAR classes onto the class path, R and resources.ap_ from aapt, Java from AIDL, Robolectric's test_config.
set -euo pipefail
T=$PWD/target GEN=$PWD/target/generated-sources
rm -rf "$GEN/r" "$GEN/aidl" "$T/aar/x"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN/r" "$GEN/aidl" "$T/aar/x"

# Each AAR (copied to target/aar by the dependency plugin): classes into target/classes, res and package to aapt.
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id name=..> in values; the same as an item.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# Debian's framework-res is API 29; the AARs use android:lStar (API 31), declared by a tiny extra "android" package.
aapt package -f -x -M build/lstar/AndroidManifest.xml -S build/lstar/res -F "$T/lstar.apk"
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -J "$GEN/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -I "$T/lstar.apk" "${assets[@]}" -F "$T/resources.ap_" \
    2> >(grep -v 'ResourceType W' >&2)  # the two "android" packages' attr counts differ: harmless warnings

# AIDL interfaces (a file that only declares a parcelable yields no Java).
aidls=()
for f in $(find src/main -path '*/aidl/*.aidl'); do
    grep -q '^parcelable ' "$f" || aidls+=("$f")
done
if [ ${#aidls[@]} -gt 0 ]; then aidl --lang=java -I src/main/aidl -o "$GEN/aidl" "${aidls[@]}"; fi

# Robolectric's binary resources mode finds the app's manifest, assets and resources here.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.misatro.android.vpn.proxy
EOT
