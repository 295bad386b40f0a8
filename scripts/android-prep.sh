#!/usr/bin/env bash
# Android steps that Maven has no plugin for: puts the AARs' classes on the class path, makes R classes
# and the resource package with aapt, tells Robolectric where they are, and links the sources named in
# sources.txt into target/generated-sources/app. Run by the pom (generate-sources), given the build folder.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes into target/classes (test-only ones into target/test-classes), res kept aside
rm -rf "$t/aar" "$t/aar-res-fixed"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
for dir in aar-files aar-test-files; do
  out=$t/classes; [ "$dir" = aar-test-files ] && out=$t/test-classes
  for f in "$t/$dir"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    unzip -q -o "$f" -d "$t/aar/$name"
    if [ -f "$t/aar/$name/classes.jar" ]; then
      unzip -q -o "$t/aar/$name/classes.jar" -d "$out" -x 'META-INF/*'
    fi
    for j in "$t/aar/$name"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/*'; fi
    done
  done
done

# 2. Library resources, patched for this aapt, and the packages that get an R class
python3 scripts/fix_aar_res.py "$t/aar" "$t/aar-res-fixed" "$framework"
res_args=(-S src/main/res)
for d in "$t"/aar-res-fixed/*/; do res_args+=(-S "$d"); done
packages=$(cat "$t/aar-res-fixed.packages")
asset_args=()
if [ -d src/main/assets ]; then asset_args=(-A src/main/assets); fi

# 3. R classes and the resource package
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$packages" \
  -F "$t/resources.ap_"
python3 scripts/patch_r.py "$t/generated-sources/r" "$t/aar-res-fixed.aliases"

# 4. Where Robolectric finds the manifest, resources and assets
mkdir -p "$t/test-classes/com/android/tools"
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=$package
EOF

# 5. The first commit's files that are in the build (sources.txt: paths under src/main/java, files or folders)
rm -rf "$t/generated-sources/app"
mkdir -p "$t/generated-sources/app"
grep -v '^\s*#' sources.txt | grep -v '^\s*$' | while read -r entry; do
  src=$base/src/main/java/$entry
  if [ -d "$src" ]; then files=$(find "$src" -type f \( -name '*.kt' -o -name '*.java' \)); else files=$src; fi
  for f in $files; do
    [ -f "$f" ] || { echo "sources.txt: no such file: $entry" >&2; exit 1; }
    rel=${f#"$base/src/main/java/"}
    mkdir -p "$t/generated-sources/app/$(dirname "$rel")"
    ln -sf "$f" "$t/generated-sources/app/$rel"
  done
done
