#!/usr/bin/env bash
# Build step that Maven runs before compiling: unpacks each AAR that it copied to target/aar,
# puts the AAR's classes on the class path (the test libraries' on the test class path only),
# makes R for the app and for every library package with Debian's aapt, and writes the
# config that tells Robolectric where the manifest and the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
res=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    dir=$target/aar-unpacked/${aar#"$target/aar/"}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$aar" in
        */androidx/test/*) classes=$target/test-classes ;;
        *)
            classes=$target/classes
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
            ;;
    esac
    mkdir -p "$classes"
    (cd "$classes" && jar xf "$dir/classes.jar")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.welvitro.cakmadun
PROPERTIES
