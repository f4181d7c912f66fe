/*
 * Promotes users through lead levels by the size of their referral team. upgradeLevel loads every
 * level once, treats a user's lead id as the index of the next level, and counts qualifying team
 * members through getGroupNum, which gathers the active referral tree via getGroupList and filters
 * it. A user reaching the target level's referrer count gets that level's id and is saved through
 * UserService. calculateEarnings has an empty body.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.core.mapper.UserLeadLevelMapper;
import com.core.pojo.User;
import com.core.pojo.UserLeadLevel;
import com.core.query.QueryLambda;
import com.portal.service.TeamService;
import com.portal.service.UserLevelLeadService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserLevelLeadServiceImpl extends ServiceImpl<UserLeadLevelMapper, UserLeadLevel> implements UserLevelLeadService {

    private Logger log=LoggerFactory.getLogger(UserLevelLeadServiceImpl.class);

    @Autowired
    private UserService userService;

    @Autowired
    private TeamService teamService;

    @Override
    public void calculateEarnings(User user, BigDecimal price) {


    }


    @Override
    public void upgradeLevel(List<User> userList) {
        // Levels are used in list order, so position k holds the level a user with lead id k is
        // promoted to.
        List<UserLeadLevel> leadList=this.list();
        if(!CollectionUtils.isEmpty(userList)){
            userList.forEach(user -> {
                //达到最高等级
                if(user.getLeadId() == leadList.size()){
                    log.warn("用户{}达到最高等级",user.getUsername());
                    return;
                }
                //升级目标等级
                UserLeadLevel lead=leadList.get(user.getLeadId());
                //升级目标等级的团队成员数
                Integer num ;
                // At lead id 0 getGroupNum ignores the level passed and counts level id 6;
                // otherwise it counts members at the current level, e.g. lead id 2 matches against
                // leadList.get(1).
                if(user.getLeadId()==0){
                    num = getGroupNum(user,leadList.get(0));
                }else{
                    num = getGroupNum(user,leadList.get(user.getLeadId()-1));
                }
                log.warn("用户{}升级{}条件：团队人数:{}",user.getUsername(),lead.getName(),lead.getReferrerNum());
                log.warn("用户{}升级：团队人数:{}",user.getUsername(),num);
                // Promotion stores the target level's id, not its index, with one update per
                // promoted user.
                if(num >= lead.getReferrerNum()){
                    user.setLeadId(lead.getId());
                    //保存数据库
                    log.warn("用户{}达到升级条件",user.getUsername());
                    userService.updateById(user);
                }else{
                    log.warn("用户{}未达到升级条件",user.getUsername());
                }
            });
        }
    }

    /**
     * Counts a user's active direct referrals plus all active descendants, keeping level id 6 when
     * the user's lead id is 0, else those whose lead id equals the given level's id.
     */
    private Integer getGroupNum(User user, UserLeadLevel lead){
        List<User> groupUsers=new ArrayList<>();
        QueryWrapper<User> wrapper=new QueryWrapper<>();
        wrapper
                .lambda()
                .eq(User::getReferrer, user.getId()).eq(User::getIsActive,1);
        List<User> list =userService.list(wrapper);
        list = getGroupList(groupUsers,list,true);
        if(user.getLeadId()==0){
            list = list.stream().filter(v -> v.getLevelId().intValue() == 6).collect(Collectors.toList());
            return list.size();
        }
        list = list.stream().filter(v->v.getLeadId() == lead.getId()).collect(Collectors.toList());
        return list.size();
    }

    /**
     * Walks the referral tree one generation per call: each user goes into the shared groupUsers
     * list, their referrals (active only when isActive) form the next generation, and recursion
     * stops on an empty generation; groupUsers itself is returned.
     */
    private List<User> getGroupList(List<User> groupUsers,List<User> userList,Boolean isActive) {
        List<User> users=new ArrayList<>();
        if(userList!=null &&userList.size()>0 ){
            userList.forEach(user -> {
                groupUsers.add(user);
                //查找下级，如果下级长度>0则循环
                LambdaQueryWrapper<User> wrapper= QueryLambda.getLambda();
                wrapper.eq(User::getReferrer,user.getId());
                if(isActive){
                    wrapper.eq(User::getIsActive,1);
                }
                List<User> list =userService.list(wrapper);
                if(list!=null &&list.size()>0){
                    list.forEach(v ->users.add(v) );
                }
            });
            getGroupList(groupUsers,users,isActive);
        }
        return groupUsers;
    }


}
