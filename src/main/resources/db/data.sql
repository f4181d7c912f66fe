INSERT INTO agreement (id, type, title, content) VALUES
    (1, 1, '注册协议', ''),
    (2, 2, '关于我们', ''),
    (3, 3, '联系我们', '');

INSERT INTO bourse (id, bourse_name) VALUES
    (1, 'Huobi'),
    (2, 'Binance'),
    (3, 'OKEx');

INSERT INTO coin_type (id, coin_symbol) VALUES
    (1, 'USDT');

INSERT INTO code_type (id, name, price, days) VALUES
    (1, '月卡', 30, 30),
    (2, '季卡', 90, 90),
    (3, '年卡', 365, 365);

INSERT INTO flow_type (id, name) VALUES
    (1, '充币'),
    (2, '提币'),
    (3, '转账'),
    (4, '股东分红'),
    (5, '直推奖励'),
    (6, '代理奖'),
    (7, '间推奖励'),
    (8, '平台抽取'),
    (12, '合约跟单收益'),
    (13, '推广奖励');

INSERT INTO mixed_strategy (id, user_id, bourse_id, trading_on_id, open_price, cross_stop_profit, cross_stop_callback, stop_callback) VALUES
    (1, 0, 0, 0, 0, 0, 0, 0);

INSERT INTO positionrbt_stragy (user_id, bourse_id, trandon_id, create_type, first_order, stop_profit, profit_callback, stop_less_rate, leve_rate) VALUES
    (0, 0, 0, 0, 0, 0, 0, 0, 1);
INSERT INTO sys_config (id, buy_deduct, sell_deduct, profit_allot, share_out, extract_floor, extract_usdt, transaction_usdt, income_with_order) VALUES
    (1, 0.001, 0.001, 0.2, 0.05, 10, 1, 0, 0.1);

INSERT INTO user (id, username, nickname, password, invitation_code, referrer, level_id, lead_id, is_active, status, bourse_id) VALUES
    (1, 'admin', 'admin', '85ea2330b7d572e91d49a18209c7e502', 'V1uGshUN', NULL, 2, 0, 0, 1, 1);

INSERT INTO user_asset (user_id, usdt) VALUES
    (1, 0);

INSERT INTO user_level (id, name, start_tier, end_tier, referrer_award, group_award, referrer_num, group_num) VALUES
    (1, 'V1', 1, 1, 0.1, 0.05, 0, 0),
    (2, 'V2', 2, 2, 0.05, 0.03, 0, 0),
    (3, 'V3', 3, 5, 0.03, 0.02, 3, 10),
    (4, 'V4', 6, 8, 0.02, 0.01, 5, 30),
    (5, 'V5', 9, 10, 0.01, 0.01, 10, 100),
    (6, 'V6', 11, 15, 0.01, 0.005, 20, 300);

INSERT INTO user_lead_level (id, name, referrer_num, referrer_award) VALUES
    (1, 'S1', 2, 0.01),
    (2, 'S2', 2, 0.02),
    (3, 'S3', 2, 0.03),
    (4, 'S4', 2, 0.04),
    (5, 'S5', 2, 0.05),
    (6, 'S6', 2, 0.06);

INSERT INTO prox_level (id, user_id, prox_name, back_ratio) VALUES
    (1, 1, '一级代理', 0.5),
    (2, 1, '二级代理', 0.4),
    (3, 1, '三级代理', 0.3),
    (4, 1, '四级代理', 0.2),
    (5, 1, '五级代理', 0.1);

INSERT INTO straddle (id, bourse_id, fees, minute, rot_num, profit_before, profit_after) VALUES
    (1, 1, 0.002, 1, 10, 0, 0),
    (2, 2, 0.002, 1, 10, 0, 0),
    (3, 3, 0.002, 1, 10, 0, 0);

INSERT INTO trading_on (id, bourse_id, trading_on, goods_coin_symbol, coin_symbol, amount_precision, price_precision, uamount_precision, sort) VALUES
    (1, 1, 'btcusdt', 'BTC', 'USDT', 6, 2, NULL, 2),
    (2, 1, 'ethusdt', 'ETH', 'USDT', 4, 2, NULL, 1),
    (3, 2, 'btcusdt', 'BTC', 'USDT', 6, 2, 3, 2),
    (4, 2, 'ethusdt', 'ETH', 'USDT', 4, 2, 3, 1),
    (5, 3, 'btcusdt', 'BTC', 'USDT', 6, 2, NULL, 2),
    (6, 3, 'ethusdt', 'ETH', 'USDT', 4, 2, NULL, 1);

INSERT INTO version (id, device_type, version_no, download_url, content, is_force) VALUES
    (1, 1, '1.0.0', NULL, NULL, 0),
    (2, 2, '1.0.0', NULL, NULL, 0);
