#!/usr/bin/env bash
# Makes R.java (for the app and each AAR with resources) and the resources apk with Debian's aapt,
# and puts each unpacked AAR's classes.jar on the class path (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
        # this aapt reads ids only in their long form
        [ ! -d "$dir/res/values" ] || sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' "$dir"/res/values/*.xml
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# the older version (src/main/java/com/lanriro/ixnezo) reads the same resources as com.lanriro.ixnezo.R
pkgs+=(com.lanriro.ixnezo)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -F target/ixnezo.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/ixnezo.ap_
android_custom_package=club.ixnezo
PROPS
