/*
 * Keeps each user's USDT balance row and changes it for deposits, withdrawals, user-to-user
 * transfers and withdrawal cancellations, and reads live balances from exchange accounts. Every
 * balance change saves the asset row through the inherited MyBatis-Plus methods and then records a
 * flow entry with the before and after balances. A withdrawal also creates a withdraw record whose
 * txid is the id of that flow entry, and backOut later finds the record and its flow by that id to
 * refund it. Redis holds SMS codes keyed by phone number and markers for deposit hashes. Deposit
 * addresses come from the Udun client and are created the first time info finds none.
 */
package com.portal.service.impl;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.enums.ExceptionLogEnum;
import com.common.result.CommonResult;
import com.common.utils.CommonUtils;
import com.common.utils.MD5Encrypt;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.request.RequestOptions;
import com.core.huobi.client.AccountClient;
import com.core.huobi.client.req.account.AccountBalanceRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.model.account.Account;
import com.core.huobi.model.account.AccountBalance;
import com.core.huobi.model.account.Balance;
import com.core.mapper.UserAssetMapper;
import com.core.mapper.UserTransactionRecordsMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.SysConfig;
import com.core.pojo.User;
import com.core.pojo.UserAsset;
import com.core.pojo.UserAssetFlow;
import com.core.pojo.Withdraw;
import com.core.query.QueryLambda;
import com.core.response.UserAssetResponse;
import com.core.udun.client.UdunClient;
import com.core.udun.domain.Address;
import com.core.udun.domain.Coin;
import com.portal.form.RechargeForm;
import com.portal.form.TransferAccountsForm;
import com.portal.form.UserAssetForm;
import com.portal.service.CurrencyMandateService;
import com.portal.service.ExceptionLogService;
import com.portal.service.GoogleCodeService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserService;
import com.portal.service.WithdrawService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The inherited getById, updateById, getOne and update act on the user asset table, and the user
 * id works as its primary key, since info, extractCoin and backOut load rows by user id through
 * getById.
 */
@Service
public class UserAssetServiceImpl extends ServiceImpl<UserAssetMapper, UserAsset> implements UserAssetService {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private UserAssetFlowService flowService;

    @Autowired
    private UserService userService;

    @Autowired
    private RedisUtils redisUtils;

    @Autowired
    private SysConfigService configService;

    @Autowired
    private WithdrawService withdrawService;

    @Autowired
    private ExceptionLogService logService;

    @Autowired
    private CurrencyMandateService mandateService;

    /**
     * Supplies the turnover totals that info adds to the asset response.
     */
    @Autowired
    private UserTransactionRecordsMapper recordsMapper;

    @Autowired
    private GoogleCodeService googleCodeService;

    /**
     * 获取用户资产信息
     */
    @Override
    public CommonResult info(Long userId) {
        // The asset row is looked up by primary key with the user id.
        UserAsset asset = this.getById(userId);
        if (asset != null) {
            UserAssetResponse response = new UserAssetResponse();
            BeanUtils.copyProperties(asset, response);
            // An address is created and saved the first time it is missing, so later calls reuse
            // it; if createAddress returns null the column stays null and the next call tries
            // again.
            if (StringUtils.isEmpty(response.getUsdtAddr())) {
                Address address = createAddress();
                asset.setUsdtAddr(address != null ? address.getAddress() : null);
                this.updateById(asset);
                response.setUsdtAddr(asset.getUsdtAddr());
            }

            // getTurnover is called twice, with null and then true as its second argument; what
            // that argument filters is decided in the mapper.
            response.setGrandTotal(recordsMapper.getTurnover(userId, null));
            response.setRealTotal(recordsMapper.getTurnover(userId, true));

            return CommonResult.success(response);
        }
        return CommonResult.error("资产信息不存在");
    }

    /**
     * 充值
     */
    @Override
    public CommonResult buyCoin(RechargeForm form) {
        // The target asset is found by matching the deposit's destination address against the
        // stored USDT address.
        QueryWrapper<UserAsset> wrapper = new QueryWrapper();
        wrapper.lambda().eq(UserAsset::getUsdtAddr, form.getTo());
        UserAsset asset = this.getOne(wrapper);
        if (StringUtils.isEmpty(form.getTo()) || asset == null) return CommonResult.error("钱包地址不存在");
        // compareTo(ZERO) < 1 rejects zero and negative amounts, so 0 gives 0 < 1 and is refused.
        if (ObjectUtils.isEmpty(form.getValue()) || form.getValue().compareTo(BigDecimal.ZERO) < 1)
            return CommonResult.error("充值金额有误");
        // Every hash credited to the address is kept, and set only if absent, so no deposit is credited twice.
        if (!redisUtils.setIfAbsent(form.getTo() + ":" + form.getTx_hash(), form.getTx_hash()))
            return CommonResult.error("重复充值");
        // The balance is raised in memory and then saved; the flow's before value is worked back
        // from the result, so 100 plus a deposit of 25 gives after 125 and before 125 - 25 = 100.
        asset.setUsdt(asset.getUsdt().add(form.getValue()));
        // The flow entry is written only when the row update succeeds, but the method reports
        // success either way.
        if (this.updateById(asset)) {
            flowService.insertFlow(asset.getUserId(), form.getValue(), "充币获得",
                    AssetFlowEnum.PAY.getType(), true, true,
                    asset.getUsdt().subtract(form.getValue()), asset.getUsdt());
        }
        return CommonResult.success();
    }


    /**
     * 提币功能，只支持U
     */
    @Transactional
    @Override
    public CommonResult extractCoin(UserAssetForm form, Long userId) {
        // Any exception is logged, written to the exception log and rethrown as a
        // RuntimeException, so @Transactional rolls back the debit, the flow entry and the
        // withdraw record together.
        try {
            User user = userService.getById(userId);
            if (StringUtils.isEmpty(user.getPaymentPassword()))
                return CommonResult.error("请设置支付密码");
            // The stored payment password is the MD5 of the entered password plus a fixed suffix,
            // the same scheme transferAccounts checks.
            if (!user.getPaymentPassword().equals(MD5Encrypt.MD5Encode(form.getPassword() + "PAYMENT_SALT_PLACEHOLDER")))
                return CommonResult.error("支付密码有误");

            if (org.apache.commons.lang3.StringUtils.isEmpty(user.getPhone()))
                return CommonResult.error("未绑定手机");
            // The SMS code is read from Redis under the phone number; it is deleted only after the
            // balance check passes, so an attempt with too little balance leaves the code usable.
            String code = redisUtils.get(user.getPhone());
            if (!form.getCode().equals(code)) return CommonResult.error("验证码有误");
            // getOne(null) loads the configuration row without a filter.
            SysConfig config = configService.getOne(null);
            if (form.getAmount().compareTo(config.getExtractFloor()) < 0)
                return CommonResult.error("最小提币数量为" + config.getExtractFloor());
            // The debit is the requested amount plus the fixed withdrawal fee: amount 50 with fee
            // 2 takes 52 from the balance.
            BigDecimal price = form.getAmount().add(config.getExtractUsdt());
            UserAsset asset = this.getById(userId);
            // Refuses only when the debit is greater than the balance; a balance of exactly 52 is
            // enough for the example above.
            if (price.compareTo(asset.getUsdt()) == +1) return CommonResult.error("账户余额不足");
            redisUtils.del(user.getPhone());
            asset.setUsdt(asset.getUsdt().subtract(price));
            if (this.updateById(asset)) {
                // The flow's before value is the new balance plus the debit, and its id becomes
                // the withdraw record's txid, which backOut matches on.
                Long flowId = flowService.insertFlow(userId, price,
                        "提币" + form.getAmount() + ",手续费" + config.getExtractUsdt(), AssetFlowEnum.EXTRACT.getType(),
                        false, false, asset.getUsdt().add(price), asset.getUsdt());
                // The withdrawal goes from the user's stored address to the address in the form,
                // recording the fee and the net amount separately.
                withdrawService.insertWithdraw(userId, flowId.toString(), asset.getUsdtAddr(), form.getUsdtAddr(), config.getExtractUsdt(), form.getAmount());
                return CommonResult.success();
            }
        } catch (Exception e) {
            log.error("提币异常{}", e.getMessage());
            logService.insertExceptionLog(userId, "提币异常", ExceptionLogEnum.EARNINGS.getType(), BigDecimal.ZERO);
            throw new RuntimeException("提币失败");
        }
        // Reached when updateById returns false, so nothing is recorded.
        return CommonResult.error("提币失败");
    }

    /**
     * 个人转账
     */
    @Transactional
    @Override
    public synchronized CommonResult transferAccounts(TransferAccountsForm form) {
        // synchronized serializes transfers made through this bean, and the row locks below
        // serialize them in the database; thrown errors roll back, while error results are
        // returned before any update is made.
        try {
            /**
             * 转账人的信息
             */
            LambdaQueryWrapper<User> outUserLambda = new QueryWrapper<User>().lambda();
            outUserLambda.eq(User::getId, form.getUserId());
            User outUser = userService.getOne(outUserLambda);

            LambdaQueryWrapper<User> inUserLambda = new QueryWrapper<User>().lambda();
            inUserLambda.eq(User::getUsername, form.getReceiveAccount());
            User inUser = userService.getOne(inUserLambda);


            List<SysConfig> sysList = configService.list();
            // The transfer fee is taken from the first configuration row.
            BigDecimal transactionUsdt = sysList.get(0).getTransactionUsdt();

            if (form.getTransferOutQuantity().compareTo(BigDecimal.ZERO) <= 0)
                return CommonResult.error("转出数量不能小于或等于0");

            boolean equals = StringUtils.equals(MD5Encrypt.MD5Encode(form.getPayPassword() + "PAYMENT_SALT_PLACEHOLDER"), outUser.getPaymentPassword());
            System.out.println(equals);
            if (!equals) return CommonResult.error("支付密码错误");
            // Status 0 blocks the sender, and so does a set delete flag.
            if (outUser.getStatus() == 0) return CommonResult.error("您的账户已被冻结，无法互转");
            if (outUser.getDelFlag()) return CommonResult.error("您的账户显示异常，无法互转");
            if (ObjectUtils.isEmpty(inUser)) return CommonResult.error("接收账号不存在");


            LambdaQueryWrapper<UserAsset> outAccountLambda = new QueryWrapper<UserAsset>().lambda();
            outAccountLambda.eq(UserAsset::getUserId, form.getUserId());
            // Both rows stay locked until the transaction commits, which is after this synchronized
            // method returns.
            outAccountLambda.eq(UserAsset::getDelFlag, 0).last("FOR UPDATE");
            // Only rows whose delete flag is 0 qualify, so a deleted wallet reads as not created.
            UserAsset outAccount = this.getOne(outAccountLambda);


            LambdaQueryWrapper<UserAsset> inAccountLambda = new QueryWrapper<UserAsset>().lambda();
            inAccountLambda.eq(UserAsset::getUserId, inUser.getId());
            inAccountLambda.eq(UserAsset::getDelFlag, 0).last("FOR UPDATE");

            UserAsset inAccount = this.getOne(inAccountLambda);

            if (ObjectUtils.isEmpty(outAccount)) return CommonResult.error("您还未创建钱包");
            if (ObjectUtils.isEmpty(inAccount)) return CommonResult.error("对方还未创建钱包");

            // Balances are captured before any update so both flow entries can record them.
            BigDecimal beforeOutusdt = outAccount.getUsdt();
            BigDecimal beforeInusdt = inAccount.getUsdt();

            if (ObjectUtils.isEmpty(outAccount.getUsdtAddr())
                    || ObjectUtils.isEmpty(inAccount.getUsdtAddr()))
                return CommonResult.error("钱包地址不存在");

            // The sender's balance must be positive and cover the quantity plus the fee: balance
            // 10, quantity 8 and fee 1 need 9, leaving 1.
            if (!(outAccount.getUsdt().compareTo(BigDecimal.ZERO) > 0) || !(outAccount.getUsdt()
                    .compareTo(form.getTransferOutQuantity().add(transactionUsdt)) >= 0))
                return CommonResult.error("账户余额不足");
            UpdateWrapper<UserAsset> outUpdateWrapper = new UpdateWrapper<>();
            BigDecimal outAfterUsdt = outAccount.getUsdt().subtract(form.getTransferOutQuantity()
                    .add(transactionUsdt));
            outUpdateWrapper.lambda().set(UserAsset::getUsdt, outAfterUsdt);
            outUpdateWrapper.lambda().eq(UserAsset::getUserId, form.getUserId());
            // The debit is written with a set on the usdt column, filtered by user id only.
            update(outUpdateWrapper);
            // The receiving row is read again after the debit, so the credit builds on what is now
            // stored; for a self-transfer this read shows the debit before the exception below
            // rolls it back.
            inAccount = this.getOne(inAccountLambda);

            // 转给自己时抛出异常，回滚上面的扣款
            if (outUser.getId().equals(inUser.getId())) throw new RuntimeException("无法转账给自己的账户");
            UpdateWrapper<UserAsset> inUpdateWrapper = new UpdateWrapper<>();
            // The receiver gets only the quantity and the fee goes to no account here, so in the
            // example 8 is credited while 9 leaves the sender.
            BigDecimal inAfterUsdt = inAccount.getUsdt().add(form.getTransferOutQuantity());
            inUpdateWrapper.lambda().set(UserAsset::getUsdt, inAfterUsdt);
            inUpdateWrapper.lambda().eq(UserAsset::getUserId, inUser.getId());
            // After both updates, the sender's flow entry records quantity plus fee and the
            // receiver's records the quantity, each with the balances captured earlier.
            update(inUpdateWrapper);

            /*====================================
             * 生成流水
             */
            //转出用户流水
            flowService.insertFlow(form.getUserId(), form.getTransferOutQuantity()
                    .add(transactionUsdt), "向" + inUser.getUsername() + "转账:" + form.getTransferOutQuantity(),
                    AssetFlowEnum.TRANSFER.getType(), false, true, beforeOutusdt, outAfterUsdt);
            //转入用户流水
            flowService.insertFlow(inUser.getId(), form.getTransferOutQuantity(),
                    outUser.getUsername() + "向您转账:" + form.getTransferOutQuantity(), AssetFlowEnum.TRANSFER.getType(),
                    true, true, beforeInusdt, inAfterUsdt);
            // After a successful transfer the Redis entry keyed by the sender's email is removed.
            if (!ObjectUtils.isEmpty(outUser.getEmail())) redisUtils.del(outUser.getEmail());
            return CommonResult.success("转账成功");
        } catch (Exception e) {
            // The exception is rethrown with its message so the transaction rolls back both
            // updates and any flow entries already written.
            log.error("转账异常{}", e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * @param currencyId 1:火币 2:币安 3:OKex
     * @param userId     用户Id
     * @param symbol     币种
     * @return 余额
     */
    @Override
    public BigDecimal getHuoBiUsdt(Long currencyId, Long userId, String symbol) {
        try {
            LambdaQueryWrapper<CurrencyMandate> lambda = new QueryWrapper<CurrencyMandate>().lambda();
            lambda.eq(CurrencyMandate::getUserId, userId).eq(CurrencyMandate::getCurrencyId, currencyId);
            // Without a stored API mandate for that exchange the balance is zero.
            CurrencyMandate mandate = mandateService.getOne(lambda);
            if (mandate == null)
                return BigDecimal.ZERO;
            BigDecimal balance = BigDecimal.ZERO;
            if (currencyId == 1) {
                AccountClient accountClient = AccountClient.create(HuobiOptions.builder()
                        .apiKey(mandate.getApikey())
                        .secretKey(mandate.getSecretkey())
                        .build());

                List<Account> accounts = accountClient.getAccounts();
                if ((accounts != null) && (accounts.size() > 0)) {
                    for (Account account : accounts) {
                        // Only the first account of type spot is read, and the symbol is
                        // lowercased to match its currency names; the outer break stops after that
                        // account even when no currency matched.
                        if (account.getType().equals("spot")) {
                            AccountBalance accountBalance = accountClient.getAccountBalance(AccountBalanceRequest.builder()
                                    .accountId(account.getId()).build());
                            for (Balance balances : accountBalance.getList()) {
                                if (balances.getCurrency().equals(symbol.toLowerCase())) {
                                    balance = balances.getBalance();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if (currencyId == 2) {
                RequestOptions options = new RequestOptions();
                SyncRequestClient client = SyncRequestClient.create(mandate.getApikey(), mandate
                        .getSecretkey(), options);
                List<com.core.bian.model.trade.AccountBalance> accountBalances = client.getBalance();
                if ((accountBalances != null) && (accountBalances.size() > 0)) {
                    // The asset is matched case-insensitively, and a missing asset falls back to a
                    // built balance of zero.
                    com.core.bian.model.trade.AccountBalance accountBalance = accountBalances.stream()
                            .filter(v -> v.getAsset().equalsIgnoreCase(symbol)).findAny().orElse(com.core.bian.model
                                    .trade.AccountBalance.builder().balance(BigDecimal.ZERO).build());
                    balance = accountBalance.getBalance();
                }
            }

            if (currencyId == 3) {
                APIConfiguration configuration = new APIConfiguration(mandate.getApikey(), mandate.getSecretkey(),
                        mandate.getPassphrase(),"www.okex.com");
                AccountAPIServiceImpl service = new AccountAPIServiceImpl(configuration);
                // For currencyId 3 the symbol argument is not used: USDT is always queried and
                // totalEq of the first element of data is returned.
                JSONObject jsonObject = service.getBalance("USDT");
                System.out.println(jsonObject);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                jsonObject = jsonArray.getJSONObject(0);
                balance = jsonObject.getBigDecimal("totalEq");
            }
            return balance;
        } catch (Exception e) {
            log.error("获取余额异常："+e.getMessage());
            e.printStackTrace();
            return BigDecimal.ZERO;
        }
    }

    /**
     * 校验用户余额是否足够
     *
     * @param transfAmount 交易金额
     * @param userId       用户ID
     * @return 是否足够
     */
    @Override
    public boolean isFull(BigDecimal transfAmount, Long userId) {
        List<SysConfig> sysList = configService.list();
        // This is the same rule transferAccounts applies, read without a row lock: the balance
        // must be positive and at least the amount plus the first configuration row's fee.
        BigDecimal transactionUsdt = sysList.get(0).getTransactionUsdt();
        //转出用户账户
        LambdaQueryWrapper<UserAsset> outAccountLambda = new QueryWrapper<UserAsset>().lambda();
        outAccountLambda.eq(UserAsset::getUserId, userId);
        outAccountLambda.eq(UserAsset::getDelFlag, 0);
        // The user's row must exist, since its balance is read without a null check.
        UserAsset outAccount = this.getOne(outAccountLambda);
        if (!(outAccount.getUsdt().compareTo(BigDecimal.ZERO) > 0) || !(outAccount.getUsdt()
                .compareTo(transfAmount.add(transactionUsdt)) >= 0))
            return false;
        return true;
    }

    /**
     * 撤销提币申请，退回数量
     */
    @Override
    public CommonResult backOut(Long id, Long userId) {
        LambdaQueryWrapper<Withdraw> lambda = QueryLambda.getLambda();
        // The id is the flow id, compared as text with the withdraw txid, and stat 0 limits
        // cancellation to records still pending.
        lambda.eq(Withdraw::getUserId, userId).eq(Withdraw::getTxid, id.toString()).eq(Withdraw::getStat, 0);
        Withdraw withdraw = withdrawService.getOne(lambda);
        if (withdraw == null) return CommonResult.error("提币申请已审核，无法撤销");
        UserAssetFlow flow = flowService.getById(id);
        // The original flow is marked as accounted before any refund; if that update fails, no
        // money moves but the withdrawal is still cancelled below.
        flow.setIsAccount(true);
        if (flowService.updateById(flow)) {
            UserAsset asset = this.getById(withdraw.getUserId());
            BigDecimal before = asset.getUsdt();
            // The refund is the flow amount, which includes the fee, so the 52 debited in the
            // extractCoin example comes back in full.
            asset.setUsdt(asset.getUsdt().add(flow.getAmount()));
            BigDecimal after = asset.getUsdt();
            if (this.updateById(asset)) {
                flowService.insertFlow(withdraw.getUserId(), flow.getAmount(), "撤销提币," +
                                "退回usdt" + withdraw.getAmount() + ",手续费" + withdraw.getExtract(),
                        AssetFlowEnum.EXTRACT.getType(), true, true, before, after);
            }
        }
        // Status 3 is written whether or not the refund updates succeeded.
        withdraw.setStat(3);
        withdrawService.updateById(withdraw);
        return CommonResult.success();
    }

    /**
     * 调用优盾创建地址
     */
    @Override
    public Address createAddress() {
        // A new client is built from CommonUtils settings on each call.
        UdunClient udunClient = new UdunClient(CommonUtils.getAssetUrl(), CommonUtils.getMerchantId(), CommonUtils.getMerchantKey(), CommonUtils.getCallBackUrl());
        List<Coin> coinList = udunClient.listSupportCoin(false);//获取所有支持币种
        // Collectors.toMap throws IllegalStateException if two supported coins share a name.
        Map<String, String> coinMap = coinList.stream().collect(Collectors.toMap(Coin::getName, Coin::getMainCoinType));
        // Only USDT-TRC20 is used; when the service does not list it an empty Address is returned
        // instead of null.
        if (!StringUtils.isEmpty(coinMap.get("USDT-TRC20")))
            return udunClient.createAddress(coinMap.get("USDT-TRC20"));
        return new Address();
    }
}
