/*
 * Stores and checks each user's exchange API credentials, keyed by user id and currency id; ids 1,
 * 2 and 3 each pick a different client package (huobi, bian, okex). checkApikey and
 * apiAuthorization both prove a key by making one live account call with it. apiAuthorization then
 * saves a new row, refusing a second row for the same user and currency. isAuthorization and
 * detail read that row, with detail masking the key and secret, and delete removes it only once
 * the user's trading pairs on that exchange are stopped and hold nothing.
 */
package com.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.request.RequestOptions;
import com.core.huobi.client.AccountClient;
import com.core.huobi.constant.HuobiOptions;
import com.core.mapper.CurrencyMandateMapper;
import com.core.okex.config.APIConfiguration;
import com.core.okex.service.account.impl.AccountAPIServiceImpl;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.UserTradingOn;
import com.core.query.QueryLambda;
import com.core.response.CurrencyMandateResponse;
import com.portal.service.CurrencyMandateService;
import com.portal.service.UserTradingOnService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

/**
 * @Description 交易所API授权Service接口实现类
 *
 */
@Service
public class CurrencyMandateServiceImpl extends ServiceImpl<CurrencyMandateMapper, CurrencyMandate> implements CurrencyMandateService {

    /**
     * Used by delete to read the user's trading-pair rows for the exchange before the credentials
     * may be removed.
     */
    @Autowired
    private UserTradingOnService userTradingOnService;

    /**
     * Tests the credentials by making one authenticated read with the client that currencyId
     * selects. For ids 1 and 2, success means the call returned without throwing. For id 3, the
     * USDT balance reply must also carry a non-empty "data" array. Any exception, and any
     * currencyId other than 1, 2 or 3, gives false.
     */
    @Override
    public Boolean checkApikey(String  apiKey, String secretkey, Long currencyId, String passphrase) {
        try{
            if(currencyId==1L){
                AccountClient accountClient = AccountClient.create(HuobiOptions.builder().apiKey(apiKey)
                        .secretKey(secretkey).build());
                accountClient.getAccounts();
                return true;
            }else if(currencyId==2L){
                RequestOptions options = new RequestOptions();
                SyncRequestClient client = SyncRequestClient.create(apiKey,
                        secretkey, options);
                client.getAccountStatus();
                return true;
            }else if(currencyId==3L){
                // Only currency 3 uses the passphrase; the other two clients take just key and
                // secret.
                APIConfiguration configuration = new APIConfiguration(apiKey, secretkey, passphrase, "www.okex.com");
                AccountAPIServiceImpl service = new AccountAPIServiceImpl(configuration);
                JSONObject usdt = service.getBalance("USDT");
                JSONArray arr = usdt.getJSONArray("data");
                if(!ObjectUtils.isEmpty(arr)){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Runs in one transaction, and the save happens only after the exchange call has passed. Any
     * failure is rethrown as a RuntimeException, so the transaction rolls back and the caller gets
     * the exception rather than a CommonResult.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult apiAuthorization(String apiKey, String secretkey, Long userid, Long currencyId, String passphrase) {
        try{
            CurrencyMandate currencyMandate  = new CurrencyMandate();
            currencyMandate.setSecretkey(secretkey);
            currencyMandate.setApikey(apiKey);
            currencyMandate.setCurrencyId(currencyId);
            currencyMandate.setUserId(userid);

            // The duplicate check comes before any remote call, so each user and currency holds at
            // most one mandate and a repeat import costs no exchange request.
            QueryWrapper< CurrencyMandate> wrapper = new QueryWrapper<>();
            wrapper.lambda().eq(CurrencyMandate::getUserId,userid)
                            .eq(CurrencyMandate::getCurrencyId,currencyId);
            List<CurrencyMandate> list  = list(wrapper);
            if(!ObjectUtils.isEmpty(list)){
                return  CommonResult.error("该用户已经导入过此币，请勿重复导入");
            }

            // The result of each check call is ignored; only a thrown exception counts as
            // rejection.
            if(currencyId==1L){
                AccountClient accountClient = AccountClient.create(HuobiOptions.builder().apiKey(apiKey)
                        .secretKey(secretkey).build());
                accountClient.getAccounts();
            }
            if(currencyId==2L){
                RequestOptions options = new RequestOptions();
                SyncRequestClient client = SyncRequestClient.create(apiKey,
                        secretkey, options);
                client.getAccountStatus();
            }
            if(currencyId==3L){
                APIConfiguration configuration = new APIConfiguration(apiKey, secretkey, passphrase, "www.okex.com");
                AccountAPIServiceImpl service = new AccountAPIServiceImpl(configuration);
                service.getBalance("USDT");
                // The passphrase is stored only for currency 3; rows for 1 and 2 leave it unset.
                currencyMandate.setPassphrase(passphrase);
            }
            save(currencyMandate);
        }catch (Exception e){
            log.error("导入apiKey异常:"+e.getMessage());
            e.printStackTrace();
            // Currency 3 also depends on the passphrase, so its message names both the key and the
            // password.
            if(currencyId==3L){
                throw new RuntimeException("无效API和密码");
            }
            throw new RuntimeException("无效API");
        }
        return CommonResult.success("导入成功");
    }

    /**
     * Always returns success, carrying true when at least one row exists for the user and currency
     * and false otherwise.
     */
    @Override
    public CommonResult isAuthorization(Long currencyId, Long userId) {
        LambdaQueryWrapper<CurrencyMandate>wrapper = new QueryWrapper<CurrencyMandate>().lambda().eq(CurrencyMandate::getUserId,userId)
                .eq(CurrencyMandate::getCurrencyId,currencyId);
        List<CurrencyMandate> list = list(wrapper);
        if (list != null && list.size()>0){
            return CommonResult.success(true);
        }
        return CommonResult.success(false);
    }

    /**
     * Refuses removal while any of the user's trading pairs on this exchange has enabled == 1 or a
     * positive takeNum or takeAmount. The first such pair ends the loop with its error. With no
     * pairs at all, removal goes ahead.
     */
    @Override
    public CommonResult delete(Long currencyId, Long userId) {
        LambdaQueryWrapper<UserTradingOn> lambda = QueryLambda.getLambda();
        lambda.eq(UserTradingOn::getUserId,userId).eq(UserTradingOn::getBourseId,currencyId);
        List<UserTradingOn> list = userTradingOnService.list(lambda);
        if(list != null && list.size()>0){
            for (UserTradingOn tradingOn : list) {
                if(tradingOn.getEnabled() ==1){
                    return CommonResult.error("请先停止机器人");
                }
                BigDecimal takeNum = tradingOn.getTakeNum();
                BigDecimal takeAmount = tradingOn.getTakeAmount();
                // compareTo returning 1 means strictly greater than zero, so zero amounts do not
                // block deletion.
                if(takeNum.compareTo(BigDecimal.ZERO)==1 || takeAmount.compareTo(BigDecimal.ZERO)==1){
                    return CommonResult.error("未清空持仓交易");
                }
            }
        }

        LambdaQueryWrapper<CurrencyMandate>wrapper = new QueryWrapper<CurrencyMandate>().lambda().eq(CurrencyMandate::getUserId,userId)
                .eq(CurrencyMandate::getCurrencyId,currencyId);
        // Removes every row that matches the user and currency, not just one.
        remove(wrapper);
        return CommonResult.success();
    }

    /**
     * Returns one mandate for the user and exchange with key and secret masked, or an error when
     * none exists. last("limit 1") keeps getOne to a single row even if several match.
     */
    @Override
    public CommonResult detail(Long bourseId, Long userId) {
        LambdaQueryWrapper<CurrencyMandate> lambda = QueryLambda.getLambda();
        lambda.eq(CurrencyMandate::getUserId,userId)
                .eq(CurrencyMandate::getCurrencyId,bourseId)
                .last("limit 1");
        CurrencyMandate mandate = getOne(lambda);
        if (mandate != null){
            CurrencyMandateResponse response = new CurrencyMandateResponse();
            BeanUtils.copyProperties(mandate,response);
            response.setApikey(replaceStr(4,response.getApikey()));
            response.setSecretkey(replaceStr(4,response.getSecretkey()));
            return CommonResult.success(response);
        }
        return CommonResult.error("未授权");
    }

    /**
     * Keeps the first and last index characters and puts twelve asterisks between them, so the
     * output length does not show the real length. With index 4, a 20-character key "ABCD…WXYZ"
     * becomes "ABCD************WXYZ". The string needs at least index characters, or substring
     * throws.
     */
    private String replaceStr(Integer index,String replaceStr){
        String leftStr = replaceStr.substring(0,index);
        String rightStr = replaceStr.substring(replaceStr.length()-index);
        return leftStr +"************"+rightStr;
    }
}
