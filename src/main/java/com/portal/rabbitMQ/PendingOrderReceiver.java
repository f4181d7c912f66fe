/*
 * Consumes delayed hang-sell messages and either settles or re-places the sell order each one
 * describes. Each message is a TradingOnStrategy in JSON. pendingOrderMessage checks the order
 * with the client chosen by bourseId: 1 uses the algo and trade clients, any other value uses
 * SyncRequestClient. It then records a finished sale, or cancels the order and hands off to
 * replaceSellOrder. replaceSellOrder prices a new sell from the current market and passes it to
 * DealService, or drops the strategy's Redis state when the market is below the stored buy price.
 * The hang-sell state key is removed when a sale completes, when the market is below the buy
 * price, and when handling throws.
 */
package com.portal.rabbitMQ;

import com.common.enums.AssetFlowEnum;
import com.common.enums.LogEnum;
import com.common.utils.GenerateUtils;
import com.common.utils.JsonUtils;
import com.common.utils.RedisUtils;
import com.core.bian.client.SyncRequestClient;
import com.core.bian.enums.OrderSide;
import com.core.bian.enums.OrderType;
import com.core.bian.enums.TimeInForce;
import com.core.bian.model.trade.Order;
import com.core.bian.request.OrderRequest;
import com.core.bian.request.RequestOptions;
import com.core.huobi.client.AlgoClient;
import com.core.huobi.client.MarketClient;
import com.core.huobi.client.TradeClient;
import com.core.huobi.client.req.algo.CancelAlgoOrderRequest;
import com.core.huobi.client.req.algo.CreateAlgoOrderRequest;
import com.core.huobi.client.req.market.MarketDetailMergedRequest;
import com.core.huobi.constant.HuobiOptions;
import com.core.huobi.enums.AlgoOrderSideEnum;
import com.core.huobi.enums.AlgoOrderTimeInForceEnum;
import com.core.huobi.enums.AlgoOrderTypeEnum;
import com.core.huobi.model.algo.AlgoOrder;
import com.core.huobi.model.algo.CancelAlgoOrderResult;
import com.core.huobi.model.market.MarketDetailMerged;
import com.core.pojo.SysConfig;
import com.core.pojo.TradingOnStrategy;
import com.core.pojo.UserAsset;
import com.core.pojo.UserTradingOn;
import com.portal.service.BiAnOrderService;
import com.portal.service.DealService;
import com.portal.service.LogsService;
import com.portal.service.SysConfigService;
import com.portal.service.UserAssetFlowService;
import com.portal.service.UserAssetService;
import com.portal.service.UserTradingOnService;
import com.portal.service.UserTransactionRecordsService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PendingOrderReceiver {

	private Logger log = LoggerFactory.getLogger(PendingOrderSender.class);
	
	@Autowired
	private LogsService logsService;
	
	@Autowired
	private UserTradingOnService tradingOnService;
	
	@Autowired
	private RedisUtils redisUtils;
	
	@Autowired
	private UserTransactionRecordsService recordsService;
	
	@Autowired
	private UserAssetService assetService;
	
	@Autowired
	private UserAssetFlowService flowService;
	
	@Autowired
	private SysConfigService configService;
	
	@Autowired
	private DealService dealService;
	
	@Autowired
	private BiAnOrderService biAnOrderService;

	/**
	 * Handles one delayed hang-sell message. A filled sell is recorded and its state cleared;
	 * otherwise the order is cancelled and a new sell placed at the current price. When a cancel
	 * is not confirmed, or a fill is partial, the method calls itself with the same JSON and
	 * queries again a second later.
	 */
	@RabbitListener(queues = "letter.queue")
	public void pendingOrderMessage(String json) {
		
		// The message carries the whole strategy, including the stored exchange order, its client
		// order id, the mandate's API keys and the precisions used when re-placing.
		TradingOnStrategy tradingOn = JsonUtils.jsonToPojo(json,TradingOnStrategy.class);
		
		// Keys join tradingOn, userId and bourseId with no separator; for example, "BTC", 12 and 1
		// give "hang_sell_state:BTC121".
		String hangSellStateKey = "hang_sell_state:"+tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
		
		try {
			log.warn("挂单队列收到消息{}",json);
			String marketBigKey = "market_big_price:"+tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
			String buyPriceKey = "buy_price:"+tradingOn.getTradingOn() + tradingOn.getUserId() + tradingOn.getBourseId();
			// The buy price must be present: replaceSellOrder builds a BigDecimal from it, and a
			// missing value throws, which ends in the catch below.
			String buyPriceRedis = redisUtils.get(buyPriceKey);
			
			// Any bourseId other than 1 goes through SyncRequestClient, whose statuses are
			// upper-case; bourse 1 reports lower-case states.
			if(tradingOn.getBourseId() != 1) {
				
				SyncRequestClient client = SyncRequestClient.create(tradingOn.getMandate().getApikey(), tradingOn.getMandate().getSecretkey(),
						new RequestOptions());
				
				Order order = JsonUtils.jsonToPojo(tradingOn.getOrder(),Order.class);
				
				// The order is looked up by the symbol and order id of the stored order, plus the
				// strategy's client order id.
				Order orderDetail = client.getOrder(order.getSymbol(),order.getOrderId(),tradingOn.getClientOrderId());
				
				log.warn("币安获卖出订单信息{}",orderDetail);
				
				if(orderDetail.getStatus().equals("FILLED")) {
					// 卖出成功
					biAnOrderService.insertRecords(tradingOn, orderDetail, 3, false);
					// Once the sale is recorded, the hang-sell state is cleared and nothing is
					// re-placed.
					redisUtils.del(hangSellStateKey);
					return;
				}
				
				// A partial fill is waited on, as on bourse 1; any other status is cancelled before
				// the sell is placed again.
				if(orderDetail.getStatus().equals("PARTIALLY_FILLED")) {
					// Each retry runs on the same listener thread, one call deeper, with the
					// original JSON.
					Thread.sleep(1000);
					pendingOrderMessage(json);
					return;
				}
				Order cancelOrder = client.cancelOrder(order.getSymbol(), order.getOrderId(), tradingOn.getClientOrderId());
				
				log.warn("币安触发前撤销挂卖：{}",cancelOrder);
				
				// Only a CANCELED reply lets a new sell go out, so a replacement is not placed
				// while the old order may still be live; any other reply waits a second and reruns
				// the whole check.
				if(cancelOrder.getStatus().equals("CANCELED")) {
					
					replaceSellOrder(tradingOn,buyPriceRedis,marketBigKey,hangSellStateKey);
					
				}else {
					
					// 递归
					Thread.sleep(1000);
					pendingOrderMessage(json);
				}

			}else {

				// Bourse 1 first asks the algo client about the conditional order by client order
				// id, and its status decides what happens next.
				AlgoClient client = AlgoClient.create(HuobiOptions.builder().apiKey(tradingOn.getMandate().getApikey())
						.secretKey(tradingOn.getMandate().getSecretkey()).build());

				AlgoOrder order = client.getAlgoOrdersSpecific(tradingOn.getClientOrderId());
				
				log.warn("火币获取挂卖订单信息{}",order.toString());
				
				// "triggered" means the algo order has produced a real order, so the trade client
				// is asked for it under the same client order id.
				if("triggered".equals(order.getOrderStatus())) {
					
					TradeClient orderClient = TradeClient.create(HuobiOptions.builder().apiKey(tradingOn.getMandate().getApikey())
							.secretKey(tradingOn.getMandate().getSecretkey()).build());

					com.core.huobi.model.trade.Order orderDetail = orderClient.getOrder(tradingOn.getClientOrderId());
					
					log.warn("火币获卖出订单信息{}",orderDetail.toString());

					// A filled order is settled through the local insertRecords, which also
					// charges the fee and resets the strategy.
					if(orderDetail.getState().equals("filled")) {
						// 卖出成功
						insertRecords(tradingOn, orderDetail);
						redisUtils.del(hangSellStateKey);
						return;
					}else if(orderDetail.getState().equals("partial-filled")) {
						Thread.sleep(1000);
						pendingOrderMessage(json);
						return;
					}else {
						// The cancel result is logged, and the replacement follows straight away
						// without the confirmation check used on the other cancel paths.
						Integer cancelResult = orderClient.cancelOrder(tradingOn.getClientOrderId());
						log.warn("火币委托成功撤销挂卖{}",cancelResult);
						replaceSellOrder(tradingOn,buyPriceRedis,marketBigKey,hangSellStateKey);
					}
				}else if("created".equals(order.getOrderStatus())) {
					// 委托中 

					List<String> ids = new ArrayList<>();
					// "created" means not yet triggered; the cancel call takes a list, here
					// holding the one client order id.
					ids.add(tradingOn.getClientOrderId());

					CancelAlgoOrderResult result = client.cancelAlgoOrder(CancelAlgoOrderRequest.builder().clientOrderIds(ids).build());
					
					log.warn("火币触发前撤销挂卖：{}",result);
					
					// A non-empty accepted list confirms the cancel; a null or empty one leads to
					// a one-second wait and a fresh query.
					if(result.getAccepted() != null && result.getAccepted().size() > 0) {
						// 撤单成功
						replaceSellOrder(tradingOn,buyPriceRedis,marketBigKey,hangSellStateKey);
					}else {
						// 递归再次查询挂单详情
						Thread.sleep(1000);
						pendingOrderMessage(json);
					}
				}else {
					// 委托结束
					return;
				}
			}

		} catch (Exception e) {
			
			// Any failure, including a missing buy price or a failing client call, is logged and
			// the hang-sell state is deleted; the exception is not rethrown.
			log.error("消息处理异常：{}",e.getMessage());
			
			redisUtils.del(hangSellStateKey);
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Bourse 1 reads the close of the merged market detail using default options; other bourses
	 * ask UserTradingOnService for the price.
	 */
	private void replaceSellOrder(TradingOnStrategy tradingOn,String buyPriceRedis,String marketBigKey,
			String hangSellStateKey) {
		
		BigDecimal marketPrice ;
		if(tradingOn.getBourseId() == 1) {
			MarketClient marketClient = MarketClient.create(new HuobiOptions());
			MarketDetailMerged merged = marketClient.getMarketDetailMerged(MarketDetailMergedRequest.builder()
					.symbol(tradingOn.getSymbol()).build());
			marketPrice = merged.getClose();
		}else {
			marketPrice = tradingOnService.getBiAnMarketPrice(tradingOn.getSymbol());
		}
		
		
		// 当前价不低于买入价时重新挂卖, 否则结束
		
		if(marketPrice.compareTo(new BigDecimal(buyPriceRedis)) == -1) {
			// 当前价低于买入价
			logsService.insertLogs(tradingOn.getTradingOn() + " 取消挂卖 - 超过最低盈利价格,重置最高价格", 
					tradingOn.getUserId(), LogEnum.CANCEL.getType(), tradingOn.getBourseId());
			
			// Both the state key and the market_big_price key are removed, so tracking for this
			// strategy starts over; a price equal to the buy price does not reach here and still
			// re-places.
			redisUtils.del(hangSellStateKey,marketBigKey);
			
			return;
		}
		
		if(tradingOn.getBourseId() == 1) {
			
			// Bourse 1 gets a conditional market sell triggered at the current price, with
			// truncated size and value: takeNum 0.123456 at amount precision 4 gives 0.1234, and
			// at price 100 with price precision 2 the value 12.3456 becomes 12.34.
			CreateAlgoOrderRequest request = CreateAlgoOrderRequest.builder()
					.accountId(tradingOn.getAccountId())
					.symbol(tradingOn.getSymbol())
					.orderSide(AlgoOrderSideEnum.SELL)
					.orderSize(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
					.orderValue(tradingOn.getTakeNum().multiply(marketPrice).setScale(tradingOn.getPricePrecision().intValue(), BigDecimal.ROUND_DOWN))
					.orderType(AlgoOrderTypeEnum.MARKET)
					.timeInForce(AlgoOrderTimeInForceEnum.GTC)
					.clientOrderId(String.valueOf(GenerateUtils.getId()))
					.stopPrice(marketPrice)
					.build();
			
			// The new client order id is written back before hangSell, so the strategy passed on
			// carries the replacement's id rather than the cancelled one.
			tradingOn.setClientOrderId(request.getClientOrderId());
			
			dealService.hangSell(tradingOn, request);
			
		}else {
			
			// Other bourses get a GTC limit sell at the market price with a fresh client order id;
			// the strategy's id is not changed here.
			OrderRequest request = OrderRequest.builder()
					.symbol(tradingOn.getSymbol())
					.orderType(OrderType.LIMIT)
					.quantity(tradingOn.getTakeNum().setScale(tradingOn.getAmountPrecision().intValue(), BigDecimal.ROUND_DOWN))
					.side(OrderSide.SELL)
					.price(marketPrice)
					.timeInForce(TimeInForce.GTC)
					.newClientOrderId(String.valueOf(GenerateUtils.getId()))
					.build();
			
			dealService.biAnhangSell(tradingOn, request);
		}
	}
	
	/**
	 * Settles a filled bourse-1 sale: it writes the transaction record and an earnings log,
	 * charges the sell fee against the user's USDT, and zeroes the strategy's position.
	 */
	private void insertRecords(TradingOnStrategy tradingOn,com.core.huobi.model.trade.Order order) {
		
		// Profit is the cash received minus the cost of the position.
		BigDecimal profit = order.getFilledCashAmount().subtract(tradingOn.getTakeAmount());

		// Profit is floored at zero: receiving 105 against 100 taken gives 5, while receiving 95
		// gives 0.
		profit = profit.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : profit;
		
		SysConfig config = configService.getOne(null);

		// The fee is the cash received times the configured sell deduction, truncated to 8 places;
		// for example, 105 × 0.002 = 0.21.
		BigDecimal price = order.getFilledCashAmount().multiply(config.getSellDeduct()).setScale(8, BigDecimal.ROUND_DOWN);
		
		// Average price is cash over filled amount, truncated to 6 places, so 105 / 0.5 = 210; a
		// zero filled amount throws ArithmeticException, which ends in the caller's catch.
		BigDecimal avgPrice = order.getFilledCashAmount().divide(order.getFilledAmount(),6,BigDecimal.ROUND_DOWN);
		
		recordsService.insertTransactionRecord(order.getFilledAmount(), avgPrice,
				order.getFilledAmount(), avgPrice, order.getFilledCashAmount(), price, 0, profit,
				tradingOn.getUserId(), true, tradingOn.getTradingOn(), tradingOn.getBourseId(), Long.valueOf(tradingOn.getClientOrderId()),false,tradingOn.getTradingOnId(),
				order.getFilledCashAmount(),tradingOn.getTakeAmount());
		
		logsService.insertLogs(tradingOn.getTradingOn() + " 挂卖成功 - 数量:"+order.getFilledAmount().setScale(6, BigDecimal.ROUND_DOWN)+",成交价格:"+avgPrice, 
				tradingOn.getUserId(), LogEnum.EARNING.getType(), tradingOn.getBourseId());
		
		// A fresh object holding just the id and the reset fields is used for the strategy update,
		// with buy count, amount and size all set to zero.
		UserTradingOn userTradingOn = new UserTradingOn();
		userTradingOn.setId(tradingOn.getId());
		userTradingOn.setBuyInNum(0);
		userTradingOn.setTakeAmount(BigDecimal.ZERO);
		userTradingOn.setTakeNum(BigDecimal.ZERO);
		// Type 1 strategies are also disabled after selling; the others keep their enabled flag.
		if(tradingOn.getType() == 1) {
			userTradingOn.setEnabled(0);
		}
		
		UserAsset asset = assetService.getById(tradingOn.getUserId());		
		
		// The flow is written before setUsdt, so asset.getUsdt() still gives the old balance, and
		// the flow records both the old and the new figure.
		flowService.insertFlow(tradingOn.getUserId(), price, 
				tradingOn.getTradingOn() + " 挂卖扣除手续费", AssetFlowEnum.PLATFORM.getType(), false, true, asset.getUsdt(), asset.getUsdt().subtract(price));
		
		asset.setUsdt(asset.getUsdt().subtract(price));
		assetService.updateById(asset);
		
		tradingOnService.updateById(userTradingOn);
	}
	
}
