#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-files onto the class path, and makes R and
# the resource table (target/resources.ap_) with Debian's aapt. Run by the pom (generate-sources).
set -euo pipefail
target=$1; classes=$2
mkdir -p "$target/aar" "$classes" "$target/generated-sources/r"
ressets=(); packages=()
for f in "$target"/aar-files/*.aar; do
    name=$(basename "$f" .aar); dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$f" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
        # aapt 1 refuses the short form <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    [ -d "$dir/res" ] && ressets+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # The first commit holds the R of com.google.android.play.corecommon itself.
    [ -n "$pkg" ] && [ "$pkg" != com.google.android.play.corecommon ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${ressets[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
