CREATE TABLE IF NOT EXISTS sys_config (
	cfg_key VARCHAR(64) PRIMARY KEY,
	cfg_val VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS user_config (
	user_id BIGINT NOT NULL,
	cfg_key VARCHAR(64) NOT NULL,
	cfg_val VARCHAR(1024),
	PRIMARY KEY (user_id, cfg_key)
);
