#!/bin/sh
# Unpacks the AARs given as a class path ($1) and has aapt make R (the app's and each library's) and the
# resource apk that Robolectric reads. Their classes go to target/classes, on both class paths.
set -e
out=target/aar
rm -rf $out
mkdir -p $out target/classes target/generated-sources/r
res=
packages=
n=0
for aar in $(echo "$1" | tr ':' ' '); do
  n=$((n + 1))
  unzip -qo "$aar" -d $out/$n
  [ -f $out/$n/classes.jar ] && unzip -qo $out/$n/classes.jar -d target/classes
  [ -d $out/$n/res ] && res="$res -S $out/$n/res"
  [ -s $out/$n/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/$n/AndroidManifest.xml)"
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J target/generated-sources/r -F target/resources.ap_
