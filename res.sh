#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AARs that maven-dependency-plugin copied
# to target/aar-main and target/aar-test on the class paths (target/classes, target/test-classes),
# links src/main/res plus every AAR's res/ into target/app.ap_ with Debian's aapt, compiles the
# AARs' own R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aar $T/r; mkdir -p $T/aar $T/r $T/classes $T/test-classes/com/android/tools
S=(); P=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar-$scope/*.aar; do
    d=$T/aar/$scope-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x META-INF/MANIFEST.MF; done
    if [ -d "$d/res" ]; then
      # <id name=".."/> is aapt2 syntax; Debian's aapt (aapt1) wants <item type="id" name=".."/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      S+=(-S "$d/res")
    fi
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# The assets, with the public half of the feed key the local stand-in signs with
bash stubs/server/keys.sh
rm -rf $T/assets; mkdir -p $T/assets; cp -r src/main/assets/. $T/assets/; cp $T/tls/feed_public_key.pem $T/assets/
# public.xml in src/main/res pins the app's ids to those of its hand-written R.java
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A $T/assets \
  -I $T/android.jar -F $T/app.ap_ -J $T/r --extra-packages "$(IFS=:; echo "${P[*]}")"
rm "$T/r/${PKG//.//}/R.java"   # the app ships its own R.java
# BuildConfig, as Android's build generates it for a debug build
cat > "$T/r/${PKG//.//}/BuildConfig.java" <<EOF
package $PKG;
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("${APP_DEBUG:-true}");
    public static final String APPLICATION_ID = "$PKG";
}
EOF
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=$PKG
EOF
