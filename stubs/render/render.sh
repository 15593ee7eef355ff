#!/bin/sh
# Stand-in for the page-thumbnail renderer named by the setting render_script: ThumbnailService runs it
# (with an empty environment) with the page URL and the output PNG path; Debian's headless Chromium renders it.
export PATH=/usr/bin:/bin HOME=/tmp
profile=$(mktemp -d)
chromium --headless --no-sandbox --disable-gpu --disable-quic --no-first-run --disable-background-networking \
    --disable-component-update --disable-sync --user-data-dir="$profile" --hide-scrollbars \
    --window-size=1024,768 --screenshot="$2" "$1" >/dev/null 2>&1
rc=$?
rm -rf "$profile"
[ $rc -eq 0 ] && [ -s "$2" ]
