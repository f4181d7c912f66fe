DROP TABLE IF EXISTS activation_code;
CREATE TABLE activation_code (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    user_id BIGINT,
    code_type_id BIGINT,
    state INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_code (code),
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS agreement;
CREATE TABLE agreement (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    type INT NOT NULL,
    title VARCHAR(128),
    content TEXT,
    KEY idx_type (type)
);

DROP TABLE IF EXISTS banner;
CREATE TABLE banner (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    image VARCHAR(255),
    link VARCHAR(255)
);

DROP TABLE IF EXISTS bourse;
CREATE TABLE bourse (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    bourse_name VARCHAR(64) NOT NULL
);

DROP TABLE IF EXISTS code_type;
CREATE TABLE code_type (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    price DECIMAL(30,10) NOT NULL DEFAULT 0,
    days INT NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS coin_type;
CREATE TABLE coin_type (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    coin_symbol VARCHAR(32)
);

DROP TABLE IF EXISTS currency_mandate;
CREATE TABLE currency_mandate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    currency_id BIGINT NOT NULL,
    apikey VARCHAR(255),
    secretkey VARCHAR(255),
    passphrase VARCHAR(255),
    UNIQUE KEY uk_user_currency (user_id, currency_id)
);

DROP TABLE IF EXISTS documentary;
CREATE TABLE documentary (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_user_id BIGINT,
    child_user_id BIGINT,
    stragy_id BIGINT,
    coin_type VARCHAR(64),
    bourse_id BIGINT,
    type INT NOT NULL DEFAULT 0,
    document_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    unit_benchmark DECIMAL(30,10) NOT NULL DEFAULT 0,
    oneday_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    max_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    proportion VARCHAR(32) NOT NULL DEFAULT '',
    state INT NOT NULL DEFAULT 1,
    UNIQUE KEY uk_parent_child_stragy (parent_user_id, child_user_id, stragy_id),
    KEY idx_child (child_user_id)
);

DROP TABLE IF EXISTS exception_log;
CREATE TABLE exception_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    message VARCHAR(1024),
    type INT,
    amount DECIMAL(30,10),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS flow_type;
CREATE TABLE flow_type (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL
);

DROP TABLE IF EXISTS logs;
CREATE TABLE logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    title VARCHAR(512),
    type INT,
    bourse_id BIGINT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS mixed_decline;
CREATE TABLE mixed_decline (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    strategy_id BIGINT NOT NULL,
    num INT NOT NULL,
    margin_loss DECIMAL(30,10) NOT NULL DEFAULT 0,
    multiple DECIMAL(30,10) NOT NULL DEFAULT 0,
    pullback_decline DECIMAL(30,10) NOT NULL DEFAULT 0,
    stop_profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_strategy_num (strategy_id, num)
);

DROP TABLE IF EXISTS mixed_records;
CREATE TABLE mixed_records (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    strage_id BIGINT,
    trandon_id BIGINT,
    bourse_id BIGINT,
    order_id VARCHAR(64),
    symbol VARCHAR(64),
    amount DECIMAL(30,10),
    field_amount DECIMAL(30,10),
    field_cash_amount DECIMAL(30,10),
    field_fees DECIMAL(30,10),
    price DECIMAL(30,10),
    avg_price DECIMAL(30,10),
    profit DECIMAL(30,10),
    source VARCHAR(32),
    state VARCHAR(32),
    type INT NOT NULL DEFAULT 0,
    direction INT NOT NULL DEFAULT 0,
    buy_in_num INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_time (user_id, create_time),
    KEY idx_strage (strage_id)
);

DROP TABLE IF EXISTS mixed_strategy;
CREATE TABLE mixed_strategy (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT NOT NULL,
    trading_on_id BIGINT NOT NULL,
    account_id BIGINT,
    open_price DECIMAL(30,10),
    is_double INT NOT NULL DEFAULT 0,
    is_index INT NOT NULL DEFAULT 0,
    make_num INT NOT NULL DEFAULT 0,
    cross_stop_profit DECIMAL(30,10),
    cross_stop_callback DECIMAL(30,10),
    stop_callback DECIMAL(30,10),
    stop_profit DECIMAL(30,10),
    pullback_decline DECIMAL(30,10),
    multiple DECIMAL(30,10),
    margin_loss DECIMAL(30,10),
    take_num DECIMAL(30,10) NOT NULL DEFAULT 0,
    take_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    take_avg_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    avg_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    first_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    last_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    last_num DECIMAL(30,10) NOT NULL DEFAULT 0,
    last_profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    last_take_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    order_price DECIMAL(30,10),
    rose DECIMAL(30,10) NOT NULL DEFAULT 0,
    buy_in_num INT NOT NULL DEFAULT 0,
    buy_state INT NOT NULL DEFAULT 0,
    place_type INT NOT NULL DEFAULT 0,
    profit_type INT DEFAULT 0,
    replenish_amount INT NOT NULL DEFAULT 0,
    type INT NOT NULL DEFAULT 0,
    enabled TINYINT(1) NOT NULL DEFAULT 0,
    is_hanging TINYINT(1) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_user_bourse_trading_on (user_id, bourse_id, trading_on_id)
);

DROP TABLE IF EXISTS navigate;
CREATE TABLE navigate (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    url VARCHAR(255),
    sort INT NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS news;
CREATE TABLE news (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    content TEXT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS notice;
CREATE TABLE notice (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    content TEXT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS position_set;
CREATE TABLE position_set (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    allowe_num DECIMAL(30,10) NOT NULL DEFAULT 0,
    surplus DECIMAL(30,10) NOT NULL DEFAULT 0,
    enable TINYINT(1) NOT NULL DEFAULT 0,
    UNIQUE KEY uk_user (user_id)
);

DROP TABLE IF EXISTS positionrbt_decline;
CREATE TABLE positionrbt_decline (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    stragy_id BIGINT NOT NULL,
    num INT NOT NULL,
    rate DECIMAL(30,10),
    back_rate DECIMAL(30,10),
    multiple INT,
    KEY idx_stragy_num (stragy_id, num)
);

DROP TABLE IF EXISTS positionrbt_record;
CREATE TABLE positionrbt_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    stragy_id BIGINT NOT NULL,
    take_id BIGINT,
    instrument_id VARCHAR(64),
    order_id BIGINT,
    take_order_id VARCHAR(64),
    price DECIMAL(30,10),
    order_qty DECIMAL(30,10),
    entrust_num DECIMAL(30,10),
    fee DECIMAL(30,10),
    profit DECIMAL(30,10),
    order_type VARCHAR(32),
    order_side VARCHAR(16),
    state VARCHAR(32),
    leve_rate VARCHAR(16),
    type VARCHAR(16),
    switched VARCHAR(16),
    buy_in_num INT NOT NULL DEFAULT 0,
    is_first INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_stragy_time (stragy_id, create_time),
    KEY idx_take (take_id)
);

DROP TABLE IF EXISTS positionrbt_stragy;
CREATE TABLE positionrbt_stragy (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT NOT NULL,
    trandon_id BIGINT NOT NULL,
    symbol VARCHAR(64),
    create_type INT,
    type INT NOT NULL DEFAULT 0,
    first_order DECIMAL(30,10),
    is_double TINYINT(1) NOT NULL DEFAULT 0,
    is_scale TINYINT(1) NOT NULL DEFAULT 0,
    stop_profit DECIMAL(30,10),
    profit_callback DECIMAL(30,10),
    stop_less_rate DECIMAL(30,10),
    leve_rate INT,
    num INT NOT NULL DEFAULT 0,
    enabled INT NOT NULL DEFAULT 0,
    is_first INT NOT NULL DEFAULT 0,
    KEY idx_user_bourse_trandon (user_id, bourse_id, trandon_id, create_type)
);

DROP TABLE IF EXISTS positionrbt_take;
CREATE TABLE positionrbt_take (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    stragy_id BIGINT NOT NULL,
    direction INT NOT NULL DEFAULT 0,
    state TINYINT(1) NOT NULL DEFAULT 0,
    take_num DECIMAL(30,10) NOT NULL DEFAULT 0,
    take_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    take_avg_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    avg_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    open_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    close_price DECIMAL(30,10),
    last_price DECIMAL(30,10) NOT NULL DEFAULT 0,
    profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    profit_rate DECIMAL(30,10) NOT NULL DEFAULT 0,
    liq_px DECIMAL(30,10) NOT NULL DEFAULT 0,
    buy_in_num INT NOT NULL DEFAULT 0,
    leve_rate INT,
    order_type VARCHAR(16),
    KEY idx_stragy_direction_state (stragy_id, direction, state)
);
DROP TABLE IF EXISTS prox_level;
CREATE TABLE prox_level (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    prox_name VARCHAR(64),
    back_ratio DECIMAL(30,10) NOT NULL DEFAULT 0,
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS straddle;
CREATE TABLE straddle (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    bourse_id BIGINT NOT NULL,
    fees DECIMAL(30,10) NOT NULL DEFAULT 0,
    minute INT,
    rot_num INT,
    profit_before DECIMAL(30,10),
    profit_after DECIMAL(30,10),
    KEY idx_bourse (bourse_id)
);

DROP TABLE IF EXISTS straddle_records;
CREATE TABLE straddle_records (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT,
    straddle_strategy_id BIGINT,
    record_id VARCHAR(64),
    order_id BIGINT,
    symbol VARCHAR(64),
    type INT,
    avg_price DECIMAL(30,10),
    make_price DECIMAL(30,10),
    make_amount DECIMAL(30,10),
    brokerage DECIMAL(30,10),
    profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_strategy_time (straddle_strategy_id, create_time),
    KEY idx_user_time (user_id, create_time)
);

DROP TABLE IF EXISTS straddle_strategy;
CREATE TABLE straddle_strategy (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT NOT NULL,
    title VARCHAR(128),
    fees DECIMAL(30,10) NOT NULL DEFAULT 0,
    total_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    enabled TINYINT(1) NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS straddle_trading_on;
CREATE TABLE straddle_trading_on (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    straddle_strategy_id BIGINT NOT NULL,
    trading_on VARCHAR(32),
    goods_coin_symbol VARCHAR(16),
    coin_symbol VARCHAR(16),
    amount_precision INT,
    price_precision INT,
    KEY idx_strategy (straddle_strategy_id)
);

DROP TABLE IF EXISTS sys_config;
CREATE TABLE sys_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    buy_deduct DECIMAL(30,10) NOT NULL DEFAULT 0,
    sell_deduct DECIMAL(30,10) NOT NULL DEFAULT 0,
    profit_allot DECIMAL(30,10) NOT NULL DEFAULT 0,
    share_out DECIMAL(30,10) NOT NULL DEFAULT 0,
    extract_floor DECIMAL(30,10) NOT NULL DEFAULT 0,
    extract_usdt DECIMAL(30,10) NOT NULL DEFAULT 0,
    transaction_usdt DECIMAL(30,10) NOT NULL DEFAULT 0,
    income_with_order DECIMAL(30,10) NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS texts;
CREATE TABLE texts (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    content TEXT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

DROP TABLE IF EXISTS trading_on;
CREATE TABLE trading_on (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    bourse_id BIGINT NOT NULL,
    trading_on VARCHAR(32) NOT NULL,
    goods_coin_symbol VARCHAR(16) NOT NULL,
    coin_symbol VARCHAR(16) NOT NULL,
    amount_precision INT NOT NULL DEFAULT 0,
    price_precision INT NOT NULL DEFAULT 0,
    uamount_precision INT,
    sort INT NOT NULL DEFAULT 0,
    KEY idx_bourse (bourse_id)
);

DROP TABLE IF EXISTS user;
CREATE TABLE user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64) NOT NULL,
    nickname VARCHAR(64),
    password VARCHAR(64),
    payment_password VARCHAR(64),
    phone VARCHAR(32),
    email VARCHAR(128),
    avatar VARCHAR(255),
    invitation_code VARCHAR(16),
    referrer BIGINT,
    level_id INT NOT NULL DEFAULT 2,
    lead_id INT NOT NULL DEFAULT 0,
    prox_level_id INT,
    is_active INT NOT NULL DEFAULT 0,
    active_time DATETIME,
    expire_time DATETIME,
    status INT NOT NULL DEFAULT 1,
    del_flag TINYINT(1) NOT NULL DEFAULT 0,
    bourse_id BIGINT NOT NULL DEFAULT 1,
    quota DECIMAL(30,10),
    secret_key VARCHAR(64),
    is_documentary_allowed INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_username (username),
    KEY idx_invitation_code (invitation_code),
    KEY idx_referrer (referrer)
);

DROP TABLE IF EXISTS user_asset;
CREATE TABLE user_asset (
    user_id BIGINT PRIMARY KEY,
    usdt DECIMAL(30,10) NOT NULL DEFAULT 0,
    usdt_addr VARCHAR(128),
    del_flag INT NOT NULL DEFAULT 0,
    KEY idx_usdt_addr (usdt_addr)
);

DROP TABLE IF EXISTS user_asset_flow;
CREATE TABLE user_asset_flow (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    `describe` VARCHAR(512),
    flow_type_id INT,
    is_account TINYINT(1) NOT NULL DEFAULT 0,
    stat TINYINT(1) NOT NULL DEFAULT 0,
    `before` DECIMAL(30,10),
    after DECIMAL(30,10),
    take_id BIGINT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_time (user_id, create_time),
    KEY idx_type_time (flow_type_id, create_time)
);

DROP TABLE IF EXISTS user_decline;
CREATE TABLE user_decline (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    strategy_id BIGINT,
    decline_type_id BIGINT,
    decline DECIMAL(30,10) NOT NULL DEFAULT 0,
    KEY idx_user_strategy (user_id, strategy_id)
);

DROP TABLE IF EXISTS user_documentary;
CREATE TABLE user_documentary (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    parent_user_id BIGINT NOT NULL,
    child_user_id BIGINT NOT NULL,
    stragy_id BIGINT,
    document_id BIGINT,
    profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    today_amout DECIMAL(30,10) NOT NULL DEFAULT 0,
    total_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_parent (parent_user_id),
    KEY idx_child (child_user_id)
);

DROP TABLE IF EXISTS user_errors;
CREATE TABLE user_errors (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    text TEXT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS user_lead_level;
CREATE TABLE user_lead_level (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    referrer_num INT NOT NULL DEFAULT 0,
    referrer_award DECIMAL(30,10) NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS user_level;
CREATE TABLE user_level (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    start_tier INT NOT NULL,
    end_tier INT NOT NULL,
    referrer_award DECIMAL(30,10) NOT NULL DEFAULT 0,
    group_award DECIMAL(30,10) NOT NULL DEFAULT 0,
    referrer_num INT NOT NULL DEFAULT 0,
    group_num INT NOT NULL DEFAULT 0
);

DROP TABLE IF EXISTS user_login_logs;
CREATE TABLE user_login_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    ip VARCHAR(64),
    addr VARCHAR(128),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS user_position_records;
CREATE TABLE user_position_records (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    bourse_id BIGINT,
    contract_code VARCHAR(32),
    volume DECIMAL(30,10),
    direction VARCHAR(8),
    `offset` VARCHAR(8),
    lever_rate INT,
    order_price_type VARCHAR(32),
    tp_trigger_price DECIMAL(30,10),
    sl_trigger_price DECIMAL(30,10),
    trigger_price DECIMAL(30,10),
    order_id BIGINT,
    trade_volume DECIMAL(30,10),
    trade_turnover DECIMAL(30,10),
    fee DECIMAL(30,10),
    trade_avg_price DECIMAL(30,10),
    margin_frozen DECIMAL(30,10),
    profit DECIMAL(30,10),
    real_profit DECIMAL(30,10),
    status INT,
    margin_mode VARCHAR(16),
    is_tpsl INT,
    type INT,
    price DECIMAL(30,10),
    flat_price DECIMAL(30,10),
    transaction_id BIGINT,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_time (user_id, create_time)
);

DROP TABLE IF EXISTS user_position_tradingon;
CREATE TABLE user_position_tradingon (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    bourse_id BIGINT,
    contract_code VARCHAR(32),
    open_price DECIMAL(30,10),
    close_price DECIMAL(30,10),
    position_num VARCHAR(64),
    order_id BIGINT,
    documentary_num INT,
    direction VARCHAR(8),
    lever_rate INT,
    order_type VARCHAR(32),
    type INT,
    state INT NOT NULL DEFAULT 0,
    profit DECIMAL(30,10) NOT NULL DEFAULT 0,
    update_time DATETIME,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_contract (user_id, contract_code, state)
);

DROP TABLE IF EXISTS user_strategy;
CREATE TABLE user_strategy (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    strategy_id BIGINT,
    trading_on_id BIGINT,
    bourse_id BIGINT,
    first_order DECIMAL(30,10),
    is_double INT NOT NULL DEFAULT 0,
    order_quantity INT,
    stop_profit DECIMAL(30,10),
    profit_callback DECIMAL(30,10),
    buy_in_callback DECIMAL(30,10),
    KEY idx_strategy (strategy_id),
    KEY idx_user (user_id)
);

DROP TABLE IF EXISTS user_trading_on;
CREATE TABLE user_trading_on (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT NOT NULL,
    trading_on_id BIGINT NOT NULL,
    take_num DECIMAL(30,10) NOT NULL DEFAULT 0,
    take_amount DECIMAL(30,10) NOT NULL DEFAULT 0,
    floating_loss DECIMAL(30,10) NOT NULL DEFAULT 0,
    buy_in_num INT NOT NULL DEFAULT 0,
    type INT NOT NULL DEFAULT 0,
    enabled TINYINT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_bourse (user_id, bourse_id),
    KEY idx_bourse_enabled (bourse_id, enabled)
);

DROP TABLE IF EXISTS user_transaction_records;
CREATE TABLE user_transaction_records (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    bourse_id BIGINT,
    trading_on_id BIGINT,
    symbol VARCHAR(32),
    type TINYINT(1),
    is_first_order TINYINT(1),
    order_id BIGINT,
    order_quantity DECIMAL(30,10),
    order_price_limit DECIMAL(30,10),
    turnover DECIMAL(30,10),
    avg_transaction_price DECIMAL(30,10),
    make_price DECIMAL(30,10),
    brokerage DECIMAL(30,10),
    replenishment_times INT,
    profit DECIMAL(30,10),
    order_price DECIMAL(30,10),
    buy_price DECIMAL(30,10),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_trading_on (user_id, trading_on_id, bourse_id, create_time),
    KEY idx_time (create_time)
);

DROP TABLE IF EXISTS version;
CREATE TABLE version (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    device_type INT NOT NULL,
    version_no VARCHAR(32),
    download_url VARCHAR(255),
    content TEXT,
    is_force INT NOT NULL DEFAULT 0,
    KEY idx_device_type (device_type)
);

DROP TABLE IF EXISTS withdraw;
CREATE TABLE withdraw (
    id BIGINT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    txid VARCHAR(64),
    `from` VARCHAR(128),
    `to` VARCHAR(128),
    extract DECIMAL(30,10),
    amount DECIMAL(30,10),
    stat INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user_txid (user_id, txid)
);
