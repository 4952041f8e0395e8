#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied into target/aars (the app's) and target/aars-test (the tests'), puts
# their classes on the class path, links the app's resources with theirs through Debian's aapt into R
# and a resources package, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$t/aar-unpacked
gen=$t/generated-sources/r
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$unpacked" "$gen"

unpack() { # AAR folder, classes folder
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    local dir=$unpacked/$(basename "$aar" .aar)
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
    # aapt v1 doesn't know <id name="x"/>, which newer AARs use for <item type="id" name="x"/>.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  done
  return 0
}
unpack "$t/aars" "$t/classes"
unpack "$t/aars-test" "$t/test-classes"

# androidx.core uses android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny
# package named "android" declares it with its public id.
lstar=$t/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >"$lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >"$lstar/res/values/attrs.xml"
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"
fi

res_args=()
for dir in "$unpacked"/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" -J "$gen" -F "$t/resources.ap_"

# The AARs' code reads R in its own package: each gets an R whose inner classes extend the app's.
app_r=$gen/online/weltalin/app/R.java
sed -i 's/public static final class/public static class/' "$app_r"
types=$(grep -oE 'public static class [a-z_]+' "$app_r" | awk '{print $4}')
for manifest in "$unpacked"/*/AndroidManifest.xml; do
  package=$(grep -oE 'package="[^"]+"' "$manifest" | head -1 | cut -d'"' -f2)
  [ -n "$package" ] && [ "$package" != online.weltalin.app ] || continue
  mkdir -p "$gen/${package//.//}"
  {
    echo "package $package;"
    echo "public final class R {"
    for type in $types; do echo "  public static final class $type extends online.weltalin.app.R.$type {}"; done
    echo "}"
  } >"$gen/${package//.//}/R.java"
done

cat >"$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=online.weltalin.app
PROPS
