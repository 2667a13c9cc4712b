#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test} onto the class path, and makes R.java and the resources apk with Debian's
# aapt, plus the config file by which Robolectric finds the manifest and the resources.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/aar/res-*
packages=()
res=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  rm -rf $out/META-INF/services
  mkdir -p $out/META-INF/services
  for aar in $t/aar/$scope/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar/x/$n
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      x=$(mktemp -d)
      unzip -qo "$jar" -d "$x"
      # Same-named kotlin_module files would hide each other's top-level functions from kotlinc.
      for m in "$x"/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "$x/META-INF/$n-$(basename "$m")"; done
      for s in "$x"/META-INF/services/*; do
        [ -f "$s" ] || continue
        { cat "$s"; echo; } >> "$out/META-INF/services/$(basename "$s")"
        rm "$s"
      done
      cp -r "$x"/. "$out"/
      rm -rf "$x"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither the <id name=".."/> shorthand nor attributes newer than API 29.
      cp -r "$d/res" "$t/aar/res-$n"
      find "$t/aar/res-$n" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/ android:lStar="[^"]*"//g' -e '/android:lStar/d' {} +
      res+=(-S "$t/aar/res-$n")
    fi
  done
done
mkdir -p $t/generated-sources/r $t/android $t/generated-test-resources/com/android/tools
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $fw \
  -J $t/generated-sources/r -F $t/android/resources.ap_ --extra-packages "$extra" -S src/main/res "${res[@]}"
cat > $t/generated-test-resources/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/android/resources.ap_
android_custom_package=app.rennelia
EOF
