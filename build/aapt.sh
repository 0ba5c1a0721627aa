#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and makes R and
# target/resources.ap_ with Debian's aapt. Called by the pom (generate-sources): $1 target dir,
# $2 framework-res.apk.
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-aar-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for kind in main test; do
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        out="$target/classes"
        [ "$kind" = test ] && out="$target/test-aar-classes"
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$target/classes/META-INF"
# aapt keeps one of two same-named values silently: refuse them.
dups=$(cat src/main/res/values*/*.xml | grep -oE '<(string|color|dimen|style|string-array|integer-array|array|integer|bool|plurals) name="[^"]+"' | sort | uniq -d)
[ -z "$dups" ] || { echo "resources defined twice: $dups" >&2; exit 1; }
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
cat > "$target/test-aar-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.peltevan.client
PROPS
