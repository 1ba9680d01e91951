CREATE TABLE IF NOT EXISTS app (
    id           INTEGER PRIMARY KEY,
    name         TEXT NOT NULL,
    display_name TEXT,
    description  TEXT,
    author_name  TEXT,
    status       INTEGER DEFAULT 0,
    open_status  INTEGER DEFAULT 0,
    run_status   INTEGER DEFAULT 0,
    plugin_type  INTEGER,
    is_restart   INTEGER DEFAULT 1,
    create_time  DATETIME,
    update_time  DATETIME
);

CREATE TABLE IF NOT EXISTS app_versions (
    id               INTEGER PRIMARY KEY,
    app_id           INTEGER NOT NULL,
    version          TEXT,
    app_name_package TEXT,
    package_type     INTEGER,
    size             INTEGER,
    is_installed     INTEGER DEFAULT 0,
    is_enabled       INTEGER DEFAULT 0,
    is_del           INTEGER DEFAULT 0,
    create_time      DATETIME,
    update_time      DATETIME
);

CREATE TABLE IF NOT EXISTS tag (
    id          INTEGER PRIMARY KEY,
    name        TEXT,
    status      INTEGER DEFAULT 1,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS app_tag (
    id          INTEGER PRIMARY KEY,
    app_id      INTEGER,
    tag_id      INTEGER,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS sys_configs (
    id             INTEGER PRIMARY KEY,
    sys_version    TEXT,
    is_initialized INTEGER
);

INSERT OR IGNORE INTO app (id, name, display_name, description, author_name, status, open_status, run_status, plugin_type, is_restart, create_time, update_time)
VALUES (10001, 'robot_ops', 'robot_ops', 'robot ops server', 'robot_ops', 1, 1, 1, 4, 1,
        CAST(strftime('%s', 'now') AS INTEGER) * 1000, CAST(strftime('%s', 'now') AS INTEGER) * 1000);
