#!/bin/sh
# Stand-in for the hypotree.example web server: lays out the applet's web folder (applet/ with the
# built jars beside the JNLP file) and serves it with a plain static file server on 127.0.0.1:80.
# Pair it with stubs/hosts, which maps hypotree.example to 127.0.0.1. Run from the project's root
# after `mvn package`, as a user that may open port 80.
set -e
site=target/site
rm -rf "$site"
mkdir -p "$site"
cp -r applet "$site/"
cp target/hypotree.jar target/lib/prefuse.jar "$site/applet/"
exec python3 -m http.server 80 --bind 127.0.0.1 --directory "$site"
