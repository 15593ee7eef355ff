-- Access point availability samples, read by ApStatManager (reports rep_dit_*).
CREATE TABLE IF NOT EXISTS stat (
    mac     varchar(17) NOT NULL,
    name    varchar(255),
    ts      timestamp   NOT NULL DEFAULT now(),
    ctrl    varchar(255),
    status  integer     NOT NULL DEFAULT 0,
    userall integer     NOT NULL DEFAULT 0,
    user5g  integer     NOT NULL DEFAULT 0,
    sta     integer     NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS stat_mac_ts ON stat (mac, ts);
