/*
 * Checks the portal's content and market endpoints against seeded rows and against rows the tests
 * save through the MyBatis-Plus services. These cover banners, bourses, navigation, news, notices,
 * rule texts, agreements, app versions, system settings and the quote lists priced from the
 * simulated exchange. check handles the three paged content types with one generic routine, and
 * result unwraps each answer after ok has checked it.
 */
package com.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;
import com.core.pojo.Banner;
import com.core.pojo.Navigate;
import com.core.pojo.News;
import com.core.pojo.Notice;
import com.core.pojo.Texts;
import com.portal.service.BannerService;
import com.portal.service.NavigateService;
import com.portal.service.NewsService;
import com.portal.service.NoticeService;
import com.portal.service.TextsService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContentAndMarketTest extends PortalTest {

    @Autowired
    private BannerService bannerService;
    @Autowired
    private NavigateService navigateService;
    @Autowired
    private NewsService newsService;
    @Autowired
    private NoticeService noticeService;
    @Autowired
    private TextsService textsService;

    @Test
    void bannersExchangesAndNavigationAnswerTheirRows() throws Exception {
        String token = newUser(newPhone());
        // Both links share a 20-character prefix, so substring(20) yields a10 or b10 for the image
        // path and the navigation name.
        for (String link : new String[]{"https://example.com/a10", "https://example.com/b10"}) {
            Banner banner = new Banner();
            banner.setImage("/img" + link.substring(20) + ".png");
            banner.setLink(link);
            bannerService.save(banner);
            Navigate navigate = new Navigate();
            navigate.setName("nav " + link.substring(20));
            // The higher sort value comes first in the navigation list, which is why b10 with 1002
            // is expected ahead of a10.
            navigate.setSort(link.endsWith("a10") ? 1001 : 1002);
            navigateService.save(navigate);
        }
        assertTrue(result(post("/api/banner/list", token)).toString().contains("https://example.com/b10"));
        JSONArray bourses = (JSONArray) result(post("/api/bourse/list", token));
        // The three seeded bourse names are expected in exactly this order.
        assertEquals(Arrays.asList("Huobi", "Binance", "OKEx"), bourses.stream().map(b -> ((JSONObject) b).getString("bourseName")).collect(java.util.stream.Collectors.toList()));
        JSONArray navigation = (JSONArray) result(post("/api/navigate/getList", token));
        assertEquals("nav b10", navigation.getJSONObject(0).getString("name"));
        assertEquals("nav a10", navigation.getJSONObject(1).getString("name"));
    }

    @Test
    void newsNoticesAndRuleTextsPageNewestFirstWithTheirDetail() throws Exception {
        String token = newUser(newPhone());
        check(token, "/api/news", newsService, News.class);
        check(token, "/api/notice", noticeService, Notice.class);
        check(token, "/api/texts", textsService, Texts.class);
    }

    private <T> void check(String token, String path, IService<T> service, Class<T> type) throws Exception {
        // Create times a year ahead keep the two saved rows newer than any seeded row, and the
        // extra day makes row 1 the newest.
        LocalDateTime future = LocalDateTime.now().plusYears(1);
        long newest = 0;
        for (int i = 0; i < 2; i++) {
            // The row is built through JSON so that one routine can fill title and content for any
            // of the three entity types.
            T row = new JSONObject().fluentPut("title", path + i).fluentPut("content", "c" + i).toJavaObject(type);
            // createTime and id are reached by reflection because the routine only knows the row
            // as T.
            type.getMethod("setCreateTime", LocalDateTime.class).invoke(row, future.plusDays(i));
            service.save(row);
            // save fills in the generated id, so after the loop newest holds the id of row 1.
            newest = (Long) type.getMethod("getId").invoke(row);
        }
        JSONArray list = ((JSONObject) result(post(path + "/list", token, "pageNum", "1", "pageSize", "2"))).getJSONArray("list");
        assertEquals(path + 1, list.getJSONObject(0).getString("title"));
        assertEquals(path + 0, list.getJSONObject(1).getString("title"));
        assertEquals("c1", ((JSONObject) result(post(path + "/detail", token, "id", String.valueOf(newest)))).getString("content"));
        // An unknown id answers with a null result rather than an error.
        assertNull(result(post(path + "/detail", token, "id", "999999")));
        // A missing id is rejected by Spring with its standard missing-parameter text.
        assertEquals("Required request parameter 'id' for method parameter type Long is not present", post(path + "/detail", token).getString("message"));
    }

    @Test
    void agreementsVersionsAndSystemParametersAnswerTheSeedRows() throws Exception {
        String[] titles = {"注册协议", "关于我们", "联系我们"};
        for (int type = 1; type <= 3; type++) {
            // Types 1 to 3 index the titles array from 0.
            assertEquals(titles[type - 1], ((JSONObject) result(post("/api/common/getAgreement", null, "type", String.valueOf(type)))).getString("title"));
        }
        assertEquals("Required request parameter 'type' for method parameter type Integer is not present", post("/api/common/getAgreement", null).getString("message"));
        for (int device = 1; device <= 2; device++) {
            JSONObject version = (JSONObject) result(post("/api/common/sysVersion", null, "deviceType", String.valueOf(device)));
            assertEquals(device, version.getIntValue("deviceType"));
            assertEquals("1.0.0", version.getString("versionNo"));
        }
        // Device type 3 has no version row, and the answer carries this message instead of a
        // result.
        assertEquals("Source must not be null", post("/api/common/sysVersion", null, "deviceType", "3").getString("message"));
        // sysConfig is called with a user token, while the agreement and version calls send none.
        JSONObject config = (JSONObject) result(post("/api/common/sysConfig", newUser(newPhone())));
        assertEquals(0, config.getBigDecimal("sellDeduct").compareTo(new BigDecimal("0.001")));
        assertEquals(0, config.getBigDecimal("extractFloor").compareTo(BigDecimal.TEN));
    }

    @Test
    void homeQuotesFollowTheExchangeFileAndTheSymbolListNamesItsMarkets() throws Exception {
        // The simulated TRX price is changed and put back in finally, so the quote checked must
        // come from the exchange file rather than a stored value.
        setLine("price.trxusdt", "0.12");
        try {
            JSONArray quotes = (JSONArray) result(post("/api/currency/getIndexQuotation", null));
            // TRX/USDT is expected at index 2 of the home quotes.
            assertEquals("TRX/USDT", quotes.getJSONObject(2).getString("name"));
            assertEquals(0, quotes.getJSONObject(2).getBigDecimal("price").compareTo(new BigDecimal("0.12")));
        } finally {
            setLine("price.trxusdt", "0.105");
        }
        String symbols = JSON.toJSONString(result(post("/api/currency/getSymbolList", newUser(newPhone()))));
        // The list is turned into JSON text and searched, so the check does not depend on its
        // order, and the text is shown if it fails.
        assertTrue(symbols.contains("\"symbol\":\"btcusdt\"") && symbols.contains("\"symbol\":\"trxusdt\""), symbols);
    }

    private static Object result(JSONObject answer) {
        // ok checks the answer first; the result may be an object, an array or null, so callers
        // cast it.
        return ok(answer).get("result");
    }
}
