/*
 * Creates or refreshes a copy-trading follow between a follower (child user) and a trader (parent
 * user), and lists a follower's follows with summed principal and earnings. doDocumentary runs its
 * checks in a fixed order before any write: no reverse follow on the same coin type, the trader
 * allows following, and the follower has a bound exchange credential that still validates. It then
 * upserts the Documentary row keyed by parent, child and strategy, and upserts the matching
 * UserDocumentary link row that points to it. followList pages through the mapper's follow list
 * and totals the link rows whose ids match the page's record ids.
 */
package com.portal.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.common.result.CommonResult;
import com.core.mapper.DocumentaryMapper;
import com.core.page.CommonPage;
import com.core.pojo.CurrencyMandate;
import com.core.pojo.Documentary;
import com.core.pojo.User;
import com.core.pojo.UserDocumentary;
import com.core.query.QueryLambda;
import com.core.response.DocumentaryFollowResponse;
import com.core.response.DocumentaryResponse;
import com.portal.query.PageQuery;
import com.portal.service.CurrencyMandateService;
import com.portal.service.DocumentaryService;
import com.portal.service.UserDocumentaryService;
import com.portal.service.UserService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class DocumentaryServiceImpl extends ServiceImpl<DocumentaryMapper, Documentary> implements DocumentaryService {

    /**
     * Used only to read the trader's permission flag before a follow is accepted.
     */
    @Autowired
    UserService userService;
    @Autowired
    private UserDocumentaryService userDocumentaryService;
    /**
     * Source of the follower's stored exchange API credentials and of the live check that they
     * still work.
     */
    @Autowired
    private CurrencyMandateService currencyMandateService;

    /**
     * Each failed check returns an error result before either table is written. Any exception,
     * including one from a lookup, is caught and turned into a generic error result.
     */
    @Override
    public CommonResult doDocumentary(Documentary documentary) {
        try {
            // Parent and child are swapped here: if the trader already follows this follower on
            // the same coin type, the mutual follow is refused. Example: user 7 following user 9
            // on a coin blocks 9 from following 7 on that coin.
            LambdaQueryWrapper<Documentary> lambda = new LambdaQueryWrapper<>();
                        lambda.eq(Documentary::getParentUserId, documentary.getChildUserId())
                        .eq(Documentary::getChildUserId, documentary.getParentUserId())
                .eq(Documentary::getCoinType, documentary.getCoinType());
                Documentary docOld = this.getOne(lambda);
                if (!ObjectUtils.isEmpty(docOld)) {
                    return CommonResult.error("该币种对方已跟随您，无法互相跟随同一币种");
                }

                        // The existing-follow lookup matches parent, child and strategy, not coin
                        // type, so one follower can hold several follows of the same trader, one
                        // per strategy.
                        lambda = new LambdaQueryWrapper<>();
            lambda.eq(Documentary::getParentUserId, documentary.getParentUserId())
                    .eq(Documentary::getChildUserId, documentary.getChildUserId())
                .eq(Documentary::getStragyId,documentary.getStragyId());
            Documentary one = this.getOne(lambda);
            User byId = userService.getById(documentary.getParentUserId());
            // A flag of 0 on the trader rejects the follow; any other value lets it through.
            if(byId.getIsDocumentaryAllowed()==0){
                return CommonResult.error("该交易员未允许跟单");
            }
            // The credential is matched on the follower's user id and on the request's bourse id
            // compared against the mandate's currency id.
            LambdaQueryWrapper<CurrencyMandate> mandateLambda = QueryLambda.getLambda();
            mandateLambda.eq(CurrencyMandate::getUserId,documentary.getChildUserId())
                    .eq(CurrencyMandate::getCurrencyId,documentary.getBourseId());
            CurrencyMandate mandate = currencyMandateService.getOne(mandateLambda);
            if(ObjectUtils.isEmpty(mandate)){
                return CommonResult.error("请先绑定api");
            }
            // A missing passphrase is replaced by an empty string, so checkApikey receives a
            // non-null value.
            if(ObjectUtils.isEmpty(mandate.getPassphrase())){
                mandate.setPassphrase("");
            }
            Boolean bool = currencyMandateService.checkApikey(mandate.getApikey(),
                    mandate.getSecretkey(),mandate.getCurrencyId(),
                    mandate.getPassphrase());
            if(!bool){
                return CommonResult.error("apikey失效无法跟单");
            }
            // On both branches, null limits default to zero and a null proportion to an empty
            // string, so none of these columns is written as null.
            if (ObjectUtils.isEmpty(one)) {
                documentary.setOnedayPrice(ObjectUtils.isEmpty(documentary.getOnedayPrice())
                        ? BigDecimal.ZERO : documentary.getOnedayPrice());
                documentary.setUnitBenchmark(ObjectUtils.isEmpty(documentary.getUnitBenchmark()) ? BigDecimal.ZERO : documentary.getUnitBenchmark());
                documentary.setMaxPrice(ObjectUtils.isEmpty(documentary.getMaxPrice()) ? BigDecimal.ZERO : documentary.getMaxPrice());
                documentary.setProportion(ObjectUtils.isEmpty(documentary.getProportion()) ? "" : documentary.getProportion());
                this.save(documentary);
            } else {
                documentary.setOnedayPrice(ObjectUtils.isEmpty(documentary.getOnedayPrice())
                        ? BigDecimal.ZERO : documentary.getOnedayPrice());
                documentary.setUnitBenchmark(ObjectUtils.isEmpty(documentary.getUnitBenchmark()) ? BigDecimal.ZERO : documentary.getUnitBenchmark());
                documentary.setMaxPrice(ObjectUtils.isEmpty(documentary.getMaxPrice()) ? BigDecimal.ZERO : documentary.getMaxPrice());
                documentary.setProportion(ObjectUtils.isEmpty(documentary.getProportion()) ? "" : documentary.getProportion());
                // Reusing the found id turns this into an update of the existing follow, and its
                // state is set to 1 whatever it held before.
                documentary.setId(one.getId());
                documentary.setState(1);
                this.updateById(documentary);
            }
            // The link row stores both user ids as strings and points at the Documentary id; on
            // the update path that id is the one copied from the existing row.
            UserDocumentary build = UserDocumentary.builder()
                    .childUserId(documentary.getChildUserId().toString())
                    .parentUserId(documentary.getParentUserId().toString())
                    .stragyId(documentary.getStragyId())
                    .documentId(documentary.getId())
                    .build();
            LambdaQueryWrapper<UserDocumentary> udLambda = new LambdaQueryWrapper<>();
            udLambda.eq(UserDocumentary::getChildUserId, documentary.getChildUserId()).
                    eq(UserDocumentary::getParentUserId, documentary.getParentUserId()).
                    eq(UserDocumentary::getStragyId,documentary.getStragyId());
            UserDocumentary userDoc = userDocumentaryService.getOne(udLambda);
            // Only a new link row gets zeroed profit and amount totals. An existing one is updated
            // by id with just the fields built here, and the totals are not zeroed.
            if (ObjectUtils.isEmpty(userDoc)) {
                build.setProfit(ObjectUtils.isEmpty(build.getProfit()) ? BigDecimal.ZERO : build.getProfit());
                build.setTodayAmout(ObjectUtils.isEmpty(build.getTodayAmout()) ? BigDecimal.ZERO : build.getTodayAmout());
                build.setTotalAmount(ObjectUtils.isEmpty(build.getTotalAmount()) ? BigDecimal.ZERO : build.getTotalAmount());
                build.setDocumentId(documentary.getId());
                userDocumentaryService.save(build);
            } else {
                build.setId(userDoc.getId());
                userDocumentaryService.updateById(build);
            }
            return CommonResult.success();
        } catch (Exception e) {
            e.printStackTrace();
            return CommonResult.error("跟单异常");
        }

    }

    /**
     * The totals cover only the records on the requested page, not the follower's whole list.
     * Example: matched link rows with totalAmount 100 and null and profit 5 and 3 give principal
     * 100 and earnings 8, because nulls are filtered out before adding.
     */
    @Override
    public DocumentaryFollowResponse followList(PageQuery query, Long userId) {
        DocumentaryFollowResponse response = new DocumentaryFollowResponse();
        Page page = new Page(query.getPageNum(),query.getPageSize());
        IPage<DocumentaryResponse> responseIPage = baseMapper.followList(page,userId);
        response.setPage(CommonPage.page(responseIPage));
        // An empty page returns zero totals at once, which also avoids building an IN clause from
        // an empty id list.
        if (CollectionUtils.isEmpty(responseIPage.getRecords())) {
            response.setEarnings(BigDecimal.ZERO);
            response.setPrincipal(BigDecimal.ZERO);
        } else {
            List<Long> ids = responseIPage.getRecords().stream().map(DocumentaryResponse::getId).collect(Collectors.toList());
            LambdaQueryWrapper<UserDocumentary> lambda = QueryLambda.getLambda();
            // Link rows are selected by their own id against the ids of the page's response
            // records.
            lambda.in(UserDocumentary::getId,ids);
            List<UserDocumentary> list = userDocumentaryService.list(lambda);
            BigDecimal principal = list.stream()
                    .map(UserDocumentary::getTotalAmount)
                    .filter(v -> v != null)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal earnings = list.stream()
                    .map(UserDocumentary::getProfit)
                    .filter(v -> v != null)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            response.setEarnings(earnings);
            response.setPrincipal(principal);
        }
        return response;
    }
}
