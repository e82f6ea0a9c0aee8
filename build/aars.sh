#!/usr/bin/env bash
# Called by the Maven build (generate-sources) with the target directory. Unpacks the AARs that
# maven-dependency-plugin copied into target/aars, links the app's and the libraries' resources
# with aapt into the resource apk that Robolectric loads, and generates the libraries' R classes.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"

res=()
packages=()
for kind in main test; do
    into=$target/classes
    [ "$kind" = test ] && into=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$into"
        [ "$kind" = main ] || continue
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt rejects <id name="…"/> in library values.
            find "$dir/res" -name '*.xml' -path '*values*' \
                -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$target/aars/framework.jar" \
    -J "$target/generated-sources/aapt" \
    -F "$target/resources.ap_"
# The hand-written R.java stays the app's R; res/values/public.xml pins the same ids.
rm -f "$target/generated-sources/aapt/com/cyvevo/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyvevo.app
EOF
