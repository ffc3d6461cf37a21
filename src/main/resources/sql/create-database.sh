#!/usr/bin/env bash
# Creates the central database priritia4 and its user on this machine's MariaDB (run as root),
# then loads the schema files in order. Safe to run again. utf8 (not utf8mb4): the code's queries
# compare text COLLATE utf8_general_ci.
set -e
cd "$(dirname "$0")"
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS priritia4 CHARACTER SET utf8;
  CREATE USER IF NOT EXISTS 'priritia4'@'localhost' IDENTIFIED BY 'priritia4';
  CREATE USER IF NOT EXISTS 'priritia4'@'127.0.0.1' IDENTIFIED BY 'priritia4';
  GRANT ALL ON priritia4.* TO 'priritia4'@'localhost', 'priritia4'@'127.0.0.1';"
for f in priritia4-schema.sql lorlelin-schema.sql webTop-server-schema.sql databasecentral-schema.sql; do
  [ -f "$f" ] && mysql -uroot priritia4 < "$f"
done
