#!/usr/bin/env bash
# Build step (Maven's generate-sources phase): unpacks the AARs that dependency:copy-dependencies put in
# target/aar, and makes with Debian's aapt the R classes of the app and of every library, and the resource
# package that Robolectric loads (target/res/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/aar-x" "$target/generated-sources/r" "$target/test-libs"
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/res" "$target/classes" "$target/test-libs"

resdirs=()
packages="cz.broukpytlik.core:cz.broukpytlik.neonbase"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        case "$name" in
            monitor-*) cp "$dir/classes.jar" "$target/test-libs/monitor.jar" ;;
            espresso-idling-resource-*) cp "$dir/classes.jar" "$target/test-libs/espresso-idling-resource.jar" ;;
            *) unzip -q -o "$dir/classes.jar" -d "$target/classes" ;;
        esac
    fi
    case "$name" in monitor-*|espresso-idling-resource-*) continue ;; esac
    if [ -d "$dir/res" ]; then
        # aapt (v1) does not know aapt2's <id name="x"/> tag
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resdirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/res/resources.ap_" \
    --extra-packages "$packages"
