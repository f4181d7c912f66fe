/*
 * Credits referral, team and agent rewards to users' USDT balances and promotes users along their
 * chain of referrers. Every payout reads a UserAsset row, changes its balance, saves it and
 * records an asset flow with the before and after amounts. calculateEarnings walks the referrer
 * chain, nearest first, and matches each configured UserLevel tier range against it.
 * newCalEarnings and bbsProfitByDay first deduct a platform cut from a user's profit and then pay
 * the referrers. newCalEarnings also shares that cut among agents higher up the chain.
 * upgradeLevel runs asynchronously and raises referrers whose direct and team headcounts meet the
 * thresholds of the next level row.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.enums.AssetFlowEnum;
import com.common.enums.ExceptionLogEnum;
import com.common.result.CommonResult;
import com.common.utils.DateUtils;
import com.common.utils.RedisUtils;
import com.core.mapper.UserLevelMapper;
import com.core.page.CommonPage;
import com.core.pojo.ProxLevel;
import com.core.pojo.User;
import com.core.pojo.UserAsset;
import com.core.pojo.UserLeadLevel;
import com.core.pojo.UserLevel;
import com.core.query.MyAwardQuery;
import com.core.response.MyAwardResponse;
import com.core.response.RecordsResponse;
import com.portal.query.PageQuery;
import com.portal.service.ExceptionLogService;
import com.portal.service.ProxLevelService;
import com.portal.service.SysConfigService;
import com.portal.service.TeamService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserLevelLeadService;
import com.portal.service.UserLevelService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class UserLevelServiceImpl extends ServiceImpl<UserLevelMapper, UserLevel> implements UserLevelService {

    private Logger log = LoggerFactory.getLogger(getClass());
    @Autowired
    private UserService userService;
    @Autowired
    private UserAssetFlowService flowService;
    @Autowired
    private UserAssetService assetService;
    @Autowired
    private TeamService teamService;
    @Autowired
    private ExceptionLogService logService;
    @Autowired
    private SysConfigService configService;
    @Autowired
    private UserLevelLeadService leadService;
    /**
     * Holds the per-username entry "level_key:<username>": calculateLead stores the highest lead
     * ratio paid so far there, and calculateEarnings deletes it when it ends.
     */
    @Autowired
    private RedisUtils redisUtils;
    /**
     * Resolves each agent's ProxLevel by id while reward works out agent payouts.
     */
    @Autowired
    private ProxLevelService proxLevelService;

    /**
     * 计算收益
     */
    @Override
    @Transactional
    public void calculateEarnings(User user,Integer type,BigDecimal price) {
        // calculateEarnings only deletes this key, in the finally block, so the entry is cleared
        // after every run, whether it succeeds or fails.
        String levelKey = "level_key:"+user.getUsername();
        try {
            log.info("计算收益开始:{}", DateUtils.formatDateTime(new Date()));
            // Empty accumulator that getReferrerLevel fills in place by recursion, adding each
            // referrer after its child.
            List<User> list = new ArrayList<>();
            // Nearest first: index 0 is the direct referrer and tier n sits at index n-1. With no
            // referrer the list is empty and nobody is paid.
            List<User> userList = getReferrerLevel(list, user);
            User directReferrer = userList.isEmpty() ? null : userList.get(0);
            // Loads every UserLevel row; each row carries a tier range (startTier..endTier) and
            // the award ratios paid for those tiers.
            List<UserLevel> userLevelList = this.list();
            if (userLevelList != null && userLevelList.size() > 0) {
                if (userList != null && userList.size() > 0) {
                    userLevelList.forEach(award -> {
                        // Skips a level whose first tier lies beyond the chain; for example, with
                        // 3 referrers, a level starting at tier 4 pays nobody.
                        if(award.getStartTier().intValue() > userList.size()){
                            return;
                        }
                        if (award.getStartTier() == award.getEndTier()) {//计算单个层级收益
                            // The referrer at tier n sits at index n-1, so a level covering only
                            // tier 2 pays userList.get(1).
                            oneReferrerCompute(award, userList.get(award.getStartTier().intValue() - 1), price, type, user.getUsername());
                        } else {//计算两个或多个层级收益
                            moreReferrerCompute(award, userList, price, type, user.getUsername());
                        }
                        // When the direct referrer's level id matches this row's id, it is paid a
                        // second time through oneReferrerCompute with type 0 (referrerAward ×
                        // price). The flow text then carries the referrer's own username instead
                        // of the buyer's.
                        if(directReferrer.getLevelId() == award.getId()){//计算级差
                            oneReferrerCompute(award, directReferrer, price, 0, directReferrer.getUsername());
                        }
                    });
                }
            }
        }catch (Exception e){
            // The failure is logged, recorded in the exception log with a zero amount and rethrown
            // as a RuntimeException, so the @Transactional boundary can roll back the balance
            // changes made so far.
            log.error("计算收益异常：{}",e.getMessage());
            logService.insertExceptionLog(user.getId(),"计算收益异常",ExceptionLogEnum.EARNINGS.getType(),BigDecimal.ZERO);
            throw new RuntimeException("计算收益异常");
        } finally {
            log.info("收益计算结束:{}", DateUtils.formatDateTime(new Date()));
            redisUtils.del(levelKey);
        }
    }

    /**
     * Pays a leadership differential along the chain. Each active user with a lead level gets (its
     * referrerAward minus the highest ratio already paid) × price, and that ratio then becomes the
     * stored highest. Example: ratios 0.02 then 0.05 pay 0.02×price, then 0.03×price; a later 0.04
     * pays nothing because it is below the stored 0.05.
     */
    private void calculateLead(List<User> userList,BigDecimal price,Integer type,String username){
        String levelKey = "level_key:"+username;
        if(!CollectionUtils.isEmpty(userList)) {
            userList.forEach(user -> {
                if(user.getIsActive() == 0){//未激活
                    log.warn("用户{}未购买激活码，无法获得收益",user.getUsername());
                    return;
                }
                if (user.getLeadId() > 0) {
                    UserLeadLevel lead = leadService.getById(user.getLeadId());
                    // A missing or empty Redis value counts as zero, so the first lead on the
                    // chain is paid its full ratio.
                    BigDecimal leadNum = StringUtils.isNotEmpty(redisUtils.get(levelKey)) ? new BigDecimal(redisUtils.get(levelKey)) : BigDecimal.ZERO;
                    log.warn("级差奖{}",leadNum);
                    if (leadNum.compareTo(lead.getReferrerAward()) == -1) {//上一级小于当前级差奖
                        // Type 0 records the payment as a GROUP flow; any other type records it as
                        // AGENT.
                        updateAsset(user, lead.getReferrerAward().subtract(leadNum).multiply(price), type == 0 ? AssetFlowEnum.GROUP.getType() : AssetFlowEnum.AGENT.getType(), username, "团队领导奖");
                        redisUtils.set(levelKey,lead.getReferrerAward()+"");
                    }
                }
            });
        }
    }

    /**
     * 单个层级收益
     */
    private void oneReferrerCompute(UserLevel userLevel, User user,BigDecimal price,Integer type,String username){
        // An inactive user (isActive 0) gets neither a balance change nor a flow record.
        if(user.getIsActive() == 0){//未激活
            log.warn("用户{}未购买激活码，无法获得收益",user.getUsername());
            return;
        }
        log.warn("用户{},层数{},等级{}",user.getUsername(),userLevel.getId(),user.getLevelId());
        // Pays only users whose level id is at least this row's id; for example, a level-2 user is
        // paid by rows 1 and 2 but not by row 3.
        if(userLevel.getId() > user.getLevelId()){//星级 > 用户等级，不计算
            log.warn("用户{}无法获得收益,层数{},等级{}",user.getUsername(),userLevel.getId(),user.getLevelId());
            return;
        }
        // Type 0 pays referrerAward × price, logged as JUST when the row starts at tier 1 and as
        // GROUP otherwise. Any other type pays groupAward × price, logged as AGENT.
        if(type == 0) {
            updateAsset(user, userLevel.getReferrerAward().multiply(price), userLevel.getStartTier() == 1 ? AssetFlowEnum.JUST.getType() : AssetFlowEnum.GROUP.getType(),username,"推荐奖励");
        }else{
            updateAsset(user, userLevel.getGroupAward().multiply(price), AssetFlowEnum.AGENT.getType(),username,"推荐奖励");
        }
    }

    /**
     * 多星级收益
     * startTier 开始层级
     * endTier 结束层级
     */
    private void moreReferrerCompute(UserLevel userLevel, List<User> userList,BigDecimal price,Integer type,String username){
        Integer startTier = userLevel.getStartTier();
        Integer endTier = userLevel.getEndTier();
        Integer interval = endTier - startTier;
        // Walks tiers startTier..endTier inclusive and stops at the end of the chain; for example,
        // tiers 2..4 with only 3 referrers pay indices 1 and 2.
        for(int i = 0; i <= interval; i++){
            if(startTier+i > userList.size()){
                break;
            }
            oneReferrerCompute(userLevel,userList.get((startTier + i) - 1),price,type,username);
        }
    }

    private void updateAsset(User user,BigDecimal price,Integer type,String username,String des){
        // The asset row is looked up by the user's id; a user with no asset row is skipped and
        // nothing is logged.
        UserAsset asset = assetService.getById(user.getId());
        if (asset != null) {
            //记录流动资金流水
            BigDecimal before = asset.getUsdt();
            asset.setUsdt(asset.getUsdt().add(price));
            BigDecimal after = asset.getUsdt();
            // The flow is recorded only when the balance update reports success, so a failed
            // update leaves no flow record.
            if (assetService.updateById(asset)) {
                flowService.insertFlow(user.getId(),price,des+" - "+username,type,true,true,before,after);
                log.warn("推荐奖励: 用户{},奖励金额:{}",user.getId(),price);
            }
        }
    }

    /**
     * 获取层级
     */
    private List<User> getReferrerLevel(List<User> userList, User user) {
        //用户存在且有推荐人
        if (user != null && user.getReferrer() != null) {
            //调用方法获取用户的推荐人
            User referrer = userService.getById(user.getReferrer());
            //如果有推荐人
            if (referrer != null) {
                //将推荐人添加到层级中
                userList.add(referrer);
                //递归查询推荐人的推荐人
                getReferrerLevel(userList, referrer);
            }
        }
        // 返回整个层级，包括最上级
        return userList;
    }

    /**
     * 获取团队人数
     */
    private Integer getGroupNum(User user){
        // Counts the team: the active users this user referred directly are passed to
        // teamService.getGroupList with an empty accumulator, and the size of the returned id list
        // is the team size.
        List<Long> ids = new ArrayList<>();
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer,user.getId()).eq(User::getIsActive,1);
        List<User> list = userService.list(wrapper);
        List<Long> groupList = teamService.getGroupList(ids, list,true);
        return groupList.size();
    }

    /**
     * 获取团队列表
     */
    @Override
    public CommonPage getGroupUser(User user,PageQuery query){
        // Same team lookup as getGroupNum, except the resulting ids are turned into a page of user
        // records by userService.findUserByIds.
        List<Long> ids = new ArrayList<>();
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        wrapper.lambda().eq(User::getReferrer,user.getId()).eq(User::getIsActive,1);
        List<User> list = userService.list(wrapper);
        List<Long> groupList = teamService.getGroupList(ids, list,true);
        return userService.findUserByIds(groupList,query);
    }

    /**
     * 新的计算收益
     */
    @Override
    public void newCalEarnings(RecordsResponse resp, BigDecimal profitAllot, List<UserLevel> userLevelList, List<ProxLevel> proxLevels) {
        Long userId = resp.getUserId();
        BigDecimal profit = resp.getProfit();
        // User id 1 is left out throughout: its own profit is not processed, it is never paid as a
        // direct or indirect referrer, and findProxUser stops climbing at it.
        if(userId != 1){
            User user = userService.getById(userId);
            UserAsset usAset = assetService.getById(userId);
            // The direct referrer and its asset row are loaded before any balance is written.
            User direct = userService.getById(user.getReferrer());//直接上级
            UserAsset dirAset = assetService.getById(direct.getId());
            User indirect = null;
            UserAsset IntAset = null;
            // The indirect referrer is looked up only when the direct referrer is not id 1, and
            // its asset row only when the indirect referrer is not id 1 either. Otherwise they
            // stay null and the indirect branch below is skipped.
            if(direct.getId() != 1){
                indirect = userService.getById(direct.getReferrer());//间接上级
                if (indirect.getId() != 1){
                    IntAset = assetService.getById(indirect.getId());
                }
            }

            //平台抽取
            BigDecimal usBefore = usAset.getUsdt();
            // platformCut = profit × profitAllot. For example, profit 100 with profitAllot 0.3
            // takes 30 from the user's balance and records a PLATFORM flow.
            BigDecimal platformCut = profit.multiply(profitAllot);
            BigDecimal usAfter = usBefore.subtract(platformCut);
            flowService.insertFlow(user.getId(), platformCut, user.getUsername() + "盈利:" + profit + " 平台抽取:" + platformCut, AssetFlowEnum.PLATFORM.getType(), false, true, usBefore, usAfter);
            usAset.setUsdt(usAfter);
            assetService.updateById(usAset);
            // Effectively-final copies so the lambda below can capture them.
            UserAsset finalIntAset = IntAset;
            User finalIndirect = indirect;
            BigDecimal finalTsProfit = platformCut;
            // Atomic holders let the lambda hand the direct and indirect awards back out, because
            // reward subtracts them for the top agent rank.
            AtomicReference<BigDecimal> directAward = new AtomicReference<>(BigDecimal.ZERO);
            AtomicReference<BigDecimal> indirectAward = new AtomicReference<>(BigDecimal.ZERO);
            userLevelList.forEach(v -> {
                if(!ObjectUtils.isEmpty(direct) && (direct.getId() != 1)) {
                    if (v.getId() == direct.getLevelId()) {//推广相等才获取收益
                        BigDecimal dirBefore = dirAset.getUsdt();
                        // The award is based on the platform cut, not on the profit; for example,
                        // ratio 0.1 on a cut of 30 pays 3.
                        directAward.set(v.getReferrerAward().multiply(finalTsProfit));
                        BigDecimal dirAfter = dirBefore.add(directAward.get());
                        flowService.insertFlow(direct.getId(), directAward.get(), user.getUsername() + "盈利:" + profit + " 直推奖励:" + directAward.get(), AssetFlowEnum.JUST.getType(), true, true, dirBefore, dirAfter);
                        dirAset.setUsdt(dirAfter);
                        assetService.updateById(dirAset);
                    }
                }
                if(!ObjectUtils.isEmpty(finalIndirect) && (finalIndirect.getId() != 1)) {
                    if (v.getId() == finalIndirect.getLevelId()) {//推广相等才获取收益
                        BigDecimal IntBefore = finalIntAset.getUsdt();
                        // The indirect referrer gets groupAward × platformCut from the level row
                        // that matches its own level id.
                        indirectAward.set(v.getGroupAward().multiply(finalTsProfit));
                        BigDecimal IntAfter = IntBefore.add(indirectAward.get());
                        flowService.insertFlow(finalIndirect.getId(), indirectAward.get(), user.getUsername() + "盈利:" + profit + " 间推奖励:" + indirectAward.get(), AssetFlowEnum.GROUP.getType(), true, true, IntBefore, IntAfter);
                        finalIntAset.setUsdt(IntAfter);
                        assetService.updateById(finalIntAset);
                    }
                }
            });
            List<User> list = new ArrayList<>();
            // Collects the referrers up the chain that hold an agent level, nearest first, and
            // shares the platform cut among them in reward.
            list = findProxUser(user,list);
            reward(list,platformCut,directAward.get(),indirectAward.get(),user,profit,proxLevels);
        }
    }

    //代理奖励
    private void reward(List<User> list, BigDecimal price,BigDecimal dirPrice,BigDecimal intPrice,User user,BigDecimal profit,List<ProxLevel> proxLevels){
        // First pass: maps each rank id 1–5 to the ProxLevel of an agent on the chain. The rank is
        // found by matching proxName against the first five entries of proxLevels. When two agents
        // share a rank, the one further up the chain overwrites the nearer one.
        Map<Integer,ProxLevel> map = new HashMap<>();
        list.forEach(v -> {
            Integer syLvId = 0;
            ProxLevel proxLevel = proxLevelService.getById(v.getProxLevelId());
            // Requires proxLevels to hold at least five entries. Only the first five are ever matched.
            for (int i = 0; i < 5; i++) {
                if(proxLevels.get(i).getProxName().equals(proxLevel.getProxName())){//代理名称相等
                    syLvId = proxLevels.get(i).getId();
                    if(syLvId == 1){
                        map.put(syLvId,proxLevel);
                    }else if(syLvId == 2){
                        map.put(syLvId,proxLevel);
                    }else if(syLvId == 3){
                        map.put(syLvId,proxLevel);
                    }else if(syLvId == 4){
                        map.put(syLvId,proxLevel);
                    }else if(syLvId == 5){
                        map.put(syLvId,proxLevel);
                    }
                    break;
                }
            }
        });
        // Second pass: each agent is paid its own backRatio minus the backRatio of the rank
        // directly below it (rank id + 1), taken from the map built above.
        list.forEach(v -> {
            Integer syLvId = 0;
            ProxLevel proxNextLevel = null;
            UserAsset asset = assetService.getById(v.getId());
            ProxLevel proxLevel = proxLevelService.getById(v.getProxLevelId());
            BigDecimal proxPrice = BigDecimal.ZERO;
            for (int i = 0; i < 5; i++) {
                if(proxLevels.get(i).getProxName().equals(proxLevel.getProxName())){//代理名称相等
                    syLvId = proxLevels.get(i).getId();
                    break;
                }
            }
            //获取下级代理退佣比例
            proxNextLevel = getProxNextLevel(proxNextLevel,map,syLvId);
            // With no agent at the next rank, the ratio below counts as zero, so the agent keeps
            // its full ratio.
            if(ObjectUtils.isEmpty(proxNextLevel)){
                proxNextLevel = new ProxLevel();
                proxNextLevel.setBackRatio(BigDecimal.ZERO);
            }
            switch (syLvId){
                case 1:
                    // Example: a cut of 30 with an own ratio of 0.5 and a next-rank ratio of 0.3
                    // pays 30 × 0.2 = 6.
                    proxPrice = price.multiply(proxLevel.getBackRatio().subtract(proxNextLevel.getBackRatio()));
                    break;
                case 2:
                    proxPrice = price.multiply(proxLevel.getBackRatio().subtract(proxNextLevel.getBackRatio()));
                    break;
                case 3:
                    proxPrice = price.multiply(proxLevel.getBackRatio().subtract(proxNextLevel.getBackRatio()));
                    break;
                case 4:
                    proxPrice = price.multiply(proxLevel.getBackRatio().subtract(proxNextLevel.getBackRatio()));
                    break;
                case 5:
                    // Rank 5 has no rank below it; it subtracts the direct and indirect awards
                    // already paid instead. Example: 30 × 0.2 − (3 + 1.5) = 1.5.
                    proxPrice = price.multiply(proxLevel.getBackRatio()).subtract(dirPrice.add(intPrice));
                    break;
            }
            // An agent whose proxName matched none of the five ranks keeps syLvId 0 and gets
            // neither a payment nor a flow record.
            if(syLvId != 0){
                BigDecimal before = asset.getUsdt();
                asset.setUsdt(before.add(proxPrice));
                BigDecimal after = asset.getUsdt();//代理奖励变更后
                // The flow is recorded whatever the update returns, unlike updateAsset.
                assetService.updateById(asset);
                flowService.insertFlow(v.getId(), proxPrice, user.getUsername() + "盈利:" + profit + " 获得代理奖:"+proxPrice, AssetFlowEnum.AGENT.getType(), true, true, before, after);
            }
        });
    }

    /**
     * Looks only one rank down: rank 1 takes map entry 2 and nothing else, even when entry 2 is
     * absent and entry 3 exists. Rank 5 or 0 returns the argument unchanged.
     */
    private ProxLevel getProxNextLevel(ProxLevel proxNextLevel,Map<Integer,ProxLevel> map,Integer tsLevelId){
        if(!ObjectUtils.isEmpty(map.get(2)) && (tsLevelId == 1)){
            proxNextLevel = map.get(2);
        }else if(!ObjectUtils.isEmpty(map.get(3)) && (tsLevelId == 2)){
            proxNextLevel = map.get(3);
        }else if(!ObjectUtils.isEmpty(map.get(4)) && (tsLevelId == 3)){
            proxNextLevel = map.get(4);
        }else if(!ObjectUtils.isEmpty(map.get(5)) && (tsLevelId == 4)){
            proxNextLevel = map.get(5);
        }
        return proxNextLevel;
    }

    /**
     * Climbs referrers recursively and adds those with a non-empty proxLevelId in nearest-first
     * order. The climb stops at user id 1, which is never added.
     */
    private List<User> findProxUser(User user, List<User> list){
        if(!ObjectUtils.isEmpty(user.getReferrer())){//是否有上级
            User us = userService.getById(user.getReferrer());
            if(us.getId() != 1){
                if(!ObjectUtils.isEmpty(us.getProxLevelId())){//是否为代理
                    list.add(us);
                }
                if(!ObjectUtils.isEmpty(us.getReferrer())){//是否有上级
                    //递归查询推荐人的推荐人
                    findProxUser(us,list);
                }
            }
        }
        return list;
    }

    /**
     * 我的奖励
     */
    @Override
    public CommonResult myAward(Long userId) {
        // Both award queries only wrap the asset flow service's results in a success CommonResult.
        MyAwardResponse resp = flowService.myAward(userId);
        return CommonResult.success(resp);
    }

    @Override
    public CommonResult<?> myDividend(MyAwardQuery query, Long userId) {
        CommonPage resp = flowService.myDividend(query,userId);
        return CommonResult.success(resp);
    }

    @Override
    public void bbsProfitByDay(RecordsResponse resp, List<UserLevel> lvList) {
        // Takes a fixed platform cut from the user's profit and then pays a promotion award to the
        // direct referrer only.
        Long userId = resp.getUserId();
        BigDecimal profit = resp.getProfit();
        User user = userService.getById(userId);
        UserAsset usAset = assetService.getById(userId);
        User direct = user.getReferrer() == null ? null : userService.getById(user.getReferrer());//直接上级
        UserAsset dirAset = direct == null ? null : assetService.getById(direct.getId());
        //平台抽取
        BigDecimal usBefore = usAset.getUsdt();
        // The cut is 20%: a profit of 50 takes 10 from the user's balance.
        BigDecimal platformCut = profit.multiply(BigDecimal.valueOf(0.2));
        BigDecimal usAfter = usBefore.subtract(platformCut);
        flowService.insertFlow(user.getId(), platformCut, user.getUsername() + "盈利:" + profit + " 平台抽取:" + platformCut, AssetFlowEnum.PLATFORM.getType(), false, true, usBefore, usAfter);
        usAset.setUsdt(usAfter);
        assetService.updateById(usAset);
        //分配
        if(direct != null && direct.getId() != 1 && !ObjectUtils.isEmpty(direct.getLevelId())){
            // Takes the first level row whose id equals the referrer's level id. The award is
            // referrerAward × the whole profit, not × the cut; for example, profit 50 with ratio
            // 0.1 pays 5.
            UserLevel userLevel = lvList.stream().filter(v -> v.getId()==direct.getLevelId()).collect(Collectors.toList()).get(0);
            BigDecimal referrerAward = userLevel.getReferrerAward();//创业奖
            BigDecimal finalTsProfit = profit.multiply(referrerAward);//总共获得创业奖
            BigDecimal dirBefore = dirAset.getUsdt();
            //直接获得创业奖
            BigDecimal amount = finalTsProfit;
            BigDecimal dirAfter = dirBefore.add(amount);//最终获得
            flowService.insertFlow(direct.getId(), amount, user.getUsername() + "盈利:" + profit + " 推广奖励:" + amount, 13, true, true, dirBefore, dirAfter);
            dirAset.setUsdt(dirAset.getUsdt().add(amount));
            assetService.updateById(dirAset);
        }
    }

    /**
     * 升级
     */
    @Override
    @Async
    public void upgradeLevel(User user) {
        // Runs on Spring's async executor, so the caller does not wait for it to finish.
        List<User> userList = new ArrayList<>();
        userList = getReferrerLevel(userList,user);
        if(userList != null && userList.size() > 0){
            // Referrers below level 6 are checked here against the level rows; those at level 6 go
            // to the lead level service.
            List<User> users = userList.stream().filter(v -> v.getLevelId() < 6).collect(Collectors.toList());
            userUpgrade(users);
            users = userList.stream().filter(v -> v.getLevelId() == 6).collect(Collectors.toList());
            leadService.upgradeLevel(users);
        }
    }

    private void userUpgrade(List<User> userList){
        if(userList != null && userList.size() > 0){
            // Level rows are read by list position: a user at level id n is compared against the
            // row at index n.
            List<UserLevel> userLevelList = this.list();
            userList.forEach(v -> {
                // Users whose level id is not below the number of level rows are left unchanged.
                if(v.getLevelId() < userLevelList.size()){
                    UserLevel userLevel = userLevelList.get(v.getLevelId());
                    log.warn("用户{}升级条件,直推{}，团队{}",v.getUsername(),userLevel.getReferrerNum(),userLevel.getGroupNum());
                    //获取直推人数
                    Integer referrerNum = teamService.referrerNum(v.getId());
                    //获取团队人数
                    Integer groupNum = getGroupNum(v);
                    log.warn("用户{}升级,直推{}，团队{}",v.getUsername(),referrerNum,groupNum);
                    // Both counts must reach the row's thresholds. For example, thresholds of 5
                    // direct and 20 team members, with counts of 6 and 18, leave the user
                    // unchanged.
                    if(referrerNum >= userLevel.getReferrerNum() && groupNum >= userLevel.getGroupNum()){
                        // The user moves up by at most one row per call.
                        v.setLevelId(userLevel.getId());
                        userService.updateById(v);
                        log.warn("用户{}达到升级条件",v.getUsername());
                    }else{
                        log.warn("用户{}未达到升级条件",v.getUsername());
                    }
                }
            });
        }
    }
}
