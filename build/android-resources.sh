#!/usr/bin/env bash
# Does the part of an Android build that Maven can't: unpacks each AAR, puts its classes beside the
# app's classes, compiles the app's and the libraries' resources with Debian's aapt 1 into R.java
# and a resource package, and tells Robolectric where the manifest, assets and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/aar-res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

resources=() packages=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$target/aars/$name
  res=$target/aar-res/$name
  case $name in
    monitor*) classes=$target/test-classes ;;  # androidx.test, for Robolectric only
    *) classes=$target/classes ;;
  esac
  # Unpacked once per AAR: its classes beside the app's, its resources edited for aapt 1.
  if [ ! "$aar" -nt "$file" ]; then
    rm -rf "$aar" "$res" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$classes" && jar xf "$aar/classes.jar" && rm -rf META-INF)
    if [ -d "$aar/res" ]; then
      cp -r "$aar/res" "$res"
      # aapt 1 reads neither <id name> items, format on framework attributes, nor forward @id references.
      find "$res" -path '*/values*/*.xml' -exec perl -pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g' {} +
      find "$res" -path '*/layout*/*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
  fi
  [ "$classes" = "$target/test-classes" ] && continue
  [ -d "$res" ] && resources+=(-S "$res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is part of the source, with ids of its own.
  [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -A src/main/assets -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=ma.snrt.live
PROPS
