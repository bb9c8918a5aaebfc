#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs it in generate-sources, after
# maven-dependency-plugin has copied the runtime AARs to target/aar/main and all to target/aar/test. It puts each AAR's classes
# on the class path, builds R and the resource apk with Debian's aapt from src/main/res and the AARs'
# res, writes an R class per library package, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf $T/aar/x "$GEN"
mkdir -p $T/aar/x "$GEN" $T/classes $T/test-classes/com/android/tools

res=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        # The test copy holds every AAR: only those that main lacks are test-only.
        [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
        d=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ $scope = main ] && [ -d "$d/res" ]; then
            # aapt v1 reads neither <id name=""/> nor format= on android: attrs, nor forward @id refs.
            find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
                's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g; s#<attr\s+format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
            find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
            res+=(-S "$d/res")
        fi
    done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res[@]}" "${assets[@]}" -J "$GEN" --output-text-symbols $T/aar -F $T/resources.ap_

# One R per library package, holding that library's symbols with the app's ids.
declare -A symbols
for d in $T/aar/x/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$pkg" = online.ixvalin.player ] || symbols[$pkg]+=" $d/R.txt"
done
for pkg in "${!symbols[@]}"; do
    mkdir -p "$GEN/${pkg//.//}"
    # shellcheck disable=SC2086
    cat ${symbols[$pkg]} | awk -v pkg="$pkg" '
        NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
        { k = $2 " " $3; if (!(k in val) || seen[k]++) next
          body[$2] = body[$2] "        public static " $1 " " $3 " = " val[k] ";\n" }
        END { print "package " pkg ";\n\npublic final class R {"
              for (t in body) printf "    public static final class %s {\n%s    }\n", t, body[t]
              print "}" }' $T/aar/R.txt - > "$GEN/${pkg//.//}/R.java"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=online.ixvalin.player
EOF
