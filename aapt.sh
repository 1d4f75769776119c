#!/bin/bash
# Unpacks the AAR dependencies and builds R.java (one per package named below) and the resource
# table with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target; mkdir -p $T/classes $T/test-classes $T/generated-sources/r
S=""; P="com.cyrara.resource:com.cyrara.service.config:com.cyrara.service.recharge:com.cyrara.service.hybrid:com.cyrara.service.psg:com.cyrara.service.taxi"
for a in $T/aar/*.aar $T/test-aar/*.aar; do
  [ -f "$a" ] || continue
  case $a in $T/test-aar/*) [ -f $T/aar/${a##*/} ] && continue; out=$T/test-classes;; *) out=$T/classes;; esac
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -x 'META-INF/*' -d $out || [ $? = 11 ]
  [ $out = $T/classes ] || continue
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  --extra-packages $P -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
