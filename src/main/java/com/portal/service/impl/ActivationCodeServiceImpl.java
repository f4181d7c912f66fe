/*
 * Sells and redeems activation codes and lists a user's codes page by page. Buying checks the
 * payment password, debits the platform USDT balance, records the flow, stores the new codes in
 * state 0 and triggers referral earnings, all in one transaction. Redeeming moves one code from
 * state 0 to 1, sets the user active with a fresh expiry, then asks the level service to
 * reconsider upgrades. Expected failures come back as error results rather than exceptions.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.benaMapper.BeanMapper;
import com.common.enums.AssetFlowEnum;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.GenerateUtils;
import com.common.utils.MD5Encrypt;
import com.core.mapper.ActivationCodeMapper;
import com.core.page.CommonPage;
import com.core.pojo.ActivationCode;
import com.core.pojo.CodeType;
import com.core.pojo.User;
import com.core.pojo.UserAsset;
import com.core.response.ActivationCodeResponse;
import com.portal.form.ActivationCodeForm;
import com.portal.query.PageQuery;
import com.portal.service.ActivationCodeService;
import com.portal.service.CodeTypeService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserLevelService;
import com.portal.service.UserService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 激活码 服务实现类
 * </p>
 */
@Service
public class ActivationCodeServiceImpl extends ServiceImpl<ActivationCodeMapper, ActivationCode> implements ActivationCodeService {

    @Autowired
    private CodeTypeService codeTypeService;
    @Autowired
    private UserService userService;
    @Autowired
    private UserAssetService assetService;
    @Autowired
    private UserAssetFlowService flowService;
    @Autowired
    private UserLevelService levelService;

    /**
     * 购买激活码：用平台USDT余额支付，生成num个未使用的激活码
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult buy(ActivationCodeForm form, Long userId) {
        // A missing, zero or negative count is rejected before any lookup, since it drives both
        // the price multiple and the loop.
        if (form.getNum() == null || form.getNum() < 1) return CommonResult.error("购买数量有误");
        CodeType codeType = codeTypeService.getById(form.getCodeTypeId());
        if (codeType == null) return CommonResult.error("激活码类型不存在");
        User user = userService.getById(userId);
        if (StringUtils.isEmpty(user.getPaymentPassword()))
            return CommonResult.error("请设置支付密码");
        // The stored password is an MD5 hash of the entered password with a fixed suffix appended,
        // so the input is hashed the same way before comparing.
        if (!user.getPaymentPassword().equals(MD5Encrypt.MD5Encode(form.getPayPassword() + "PAYMENT_SALT_PLACEHOLDER")))
            return CommonResult.error("支付密码有误");
        // For example, a type priced 30 bought 3 times costs 90.
        BigDecimal price = codeType.getPrice().multiply(BigDecimal.valueOf(form.getNum()));
        UserAsset asset = assetService.getById(userId);
        // A balance equal to the price is enough, and a missing asset row counts as no balance.
        if (asset == null || price.compareTo(asset.getUsdt()) > 0) return CommonResult.error("账户余额不足");
        // The pre-debit balance is kept so the flow record can carry both before and after values.
        BigDecimal before = asset.getUsdt();
        asset.setUsdt(before.subtract(price));
        assetService.updateById(asset);
        flowService.insertFlow(userId, price, "购买激活码:" + codeType.getName() + " x" + form.getNum(),
                AssetFlowEnum.PLATFORM.getType(), false, true, before, asset.getUsdt());
        List<ActivationCode> codes = new ArrayList<>();
        for (int i = 0; i < form.getNum(); i++) {
            ActivationCode code = new ActivationCode();
            // Each code gets an 8-character random value and starts in state 0, the only state
            // active accepts.
            code.setCode(GenerateUtils.randomGen(8));
            code.setUserId(userId);
            code.setCodeTypeId(codeType.getId());
            code.setState(0);
            codes.add(code);
        }
        // Because the method rolls back on any Exception, a failed insert also undoes the balance
        // debit and flow.
        saveBatch(codes);
        // 上级推荐奖励（type 0），未激活的上级不获得收益
        levelService.calculateEarnings(user, 0, price);
        return CommonResult.success("购买成功");
    }

    /**
     * 激活：激活码标记为已使用，用户激活，有效期为激活码类型的天数
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CommonResult active(String code, Long userId) {
        LambdaQueryWrapper<ActivationCode> lambda = new QueryWrapper<ActivationCode>().lambda();
        lambda.eq(ActivationCode::getCode, code);
        ActivationCode activationCode = getOne(lambda);
        if (activationCode == null) return CommonResult.error("激活码不存在");
        // The update also matches state 0, so when two redemptions race only one changes a row and
        // the other gets the already-used error.
        UpdateWrapper<ActivationCode> wrapper = new UpdateWrapper<>();
        wrapper.lambda().set(ActivationCode::getState, 1)
                .eq(ActivationCode::getId, activationCode.getId()).eq(ActivationCode::getState, 0);
        if (!update(wrapper)) return CommonResult.error("激活码已使用");
        CodeType codeType = codeTypeService.getById(activationCode.getCodeTypeId());
        LocalDateTime now = LocalDateTime.now();
        User user = userService.getById(userId);
        user.setIsActive(1);
        user.setActiveTime(DateUtils.localDateToDate(now));
        // Expiry counts from now, not from any earlier expiry; for example, a 30-day type redeemed
        // now expires 30 days later.
        user.setExpireTime(DateUtils.localDateToDate(now.plusDays(codeType.getDays())));
        userService.updateById(user);
        // 激活人数变化后，上级重新判断是否升级
        levelService.upgradeLevel(user);
        return CommonResult.success("激活成功");
    }

    @Override
    public CommonPage getList(PageQuery query, Long userId) {
        // The page comes from the query, which defaults to page 1 of 10 rows; newest codes come
        // first, with id breaking ties on equal creation time.
        Page<ActivationCode> page = new Page<>(query.getPageNum(), query.getPageSize());
        LambdaQueryWrapper<ActivationCode> lambda = new QueryWrapper<ActivationCode>().lambda();
        lambda.eq(ActivationCode::getUserId, userId).orderByDesc(ActivationCode::getCreateTime).orderByDesc(ActivationCode::getId);
        return CommonPage.page(page(page, lambda).convert(v -> BeanMapper.map(v, ActivationCodeResponse.class)));
    }
}
