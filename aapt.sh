#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory and Debian's framework-res.apk.
# Unpacks each AAR that dependency:copy-dependencies copied, puts its classes where javac and the
# tests find them, and has aapt make R (the app's and each library's package) and the resource apk
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=$2
unpack() { # folder of AARs, class output
    mkdir -p "$2"
    for aar in "$target/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    done
}
unpack main "$target/classes"
unpack test "$target/test-aar-classes"

res=(-S src/main/res)
packages=()
for dir in "$target"/aars/main/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.mitara.audiobook
PROPERTIES
