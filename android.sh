#!/usr/bin/env bash
# Run by Maven: android.sh LOCAL_REPO "MAIN_AARS" "TEST_AARS" (g:a:v). Unpacks each AAR's
# classes.jar onto the class path, then makes R and target/resources.ap_ with aapt.
set -euo pipefail
repo=$1 t=target res="" pkgs=""
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes $t/test-classes
unpack() { # $1: AARs, $2: where their classes go
  for c in $1; do
    IFS=: read -r g a v <<< "$c"
    f=$repo/${g//.//}/$a/$v/$a-$v.aar d=$t/aar/$a
    [ -f "$f" ] || mvn -q dependency:get -Dartifact="$c:aar" -Dtransitive=false
    unzip -qo "$f" -d $d && unzip -qo $d/classes.jar -d $2
    if [ $2 = $t/classes ] && [ -d $d/res ]; then
      res+=" -S $d/res" pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi
  done
}
unpack "$2" $t/classes
unpack "$3" $t/test-classes
# aapt reads the older forms: <item type="id"> for <id>, and android:lStar is newer than its framework.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $(grep -rlE '<id |android:lStar' $t/aar --include='*.xml')
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
