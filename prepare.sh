#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches Capacitor from npm, unpacks the libraries' classes,
# and compiles the resources with Debian's aapt into target/app.apk and the libraries' R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
t=target
[ -d $cap ] || npm ci
mkdir -p $t/classes $t/test-classes $t/aar $t/attrs/res/values
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r

res=() pkgs=com.getcapacitor.android
for f in $t/libs/* $t/testlibs/*; do
  out=$t/classes; [[ $f == $t/testlibs/* ]] && out=$t/test-classes
  if [[ $f == *.jar ]]; then unzip -qo $f -d $out; continue; fi
  d=$t/aar/$(basename $f .aar); rm -rf $d; unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
  [[ $out == $t/test-classes ]] && continue
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # aapt v1 knows ids only as <item type="id">
  [ ! -d $d/res ] || { sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml; res+=(-S $d/res); }
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions

# framework-res.apk is API 29: a second "android" package declares the newer attributes the libraries use
echo '<manifest package="android"/>' > $t/attrs/AndroidManifest.xml
cat > $t/attrs/res/values/attrs.xml <<X
<resources>
  <attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
  <attr name="windowSplashScreenBackground" format="color"/><public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/><public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/><public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/><public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
X
aapt package -f -x -M $t/attrs/AndroidManifest.xml -S $t/attrs/res -I $fw -F $t/attrs.apk 2>/dev/null

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $cap/assets -I $fw -I $t/attrs.apk --extra-packages $pkgs -J $t/generated-sources/r -F $t/app.apk 2>$t/aapt.log ||
  { grep -v "^ResourceType W" $t/aapt.log; exit 1; }
# the app's own R is the committed one
rm $t/generated-sources/r/com/garvetor/geocrop/R.java
