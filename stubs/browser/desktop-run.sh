#!/bin/sh
# Runs a command on a desktop for the browser stand-in: an Xvfb display inside a D-Bus
# session, with stand-in-browser.sh as the default web browser, so that java.awt.Desktop.browse
# works. Needs Debian's xvfb xauth libgtk-3-0 gvfs gvfs-backends dbus dbus-x11.
# Usage: stubs/browser/desktop-run.sh COMMAND [ARGS...]
dir=$(cd "$(dirname "$0")" && pwd)
home=$(mktemp -d)
trap 'rm -rf "$home"' EXIT
PATH="$dir:$PATH" \
XDG_DATA_HOME="$home/data" XDG_CONFIG_HOME="$home/config" XDG_CACHE_HOME="$home/cache" \
XDG_DATA_DIRS="$dir/xdg/data:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}" \
XDG_CONFIG_DIRS="$dir/xdg/config:${XDG_CONFIG_DIRS:-/etc/xdg}" \
    dbus-run-session -- xvfb-run -a -s '-screen 0 1024x768x24' "$@"
