/*
 * Enumerates the named API operations, from language and server time lookups to shaking, sharing,
 * favourites, logging and advertisement fetches.
 */
package com.galtetix.Enum;

public enum EnumAPIType {
	getLanguage,//获取语言类型
	getServerTime,//服务器时间
	getEventList,//获取功能列表
	getEventDetail,//获取功能详细信息
	startShake,//开始接收信号
	stopShake,//停止接收信号
	share,//分享
	setToken,//发送Token
	getFavorites,//获取收藏
	addFavorite,//添加收藏
	removeFavorite,//取消收藏
	setStatus,
	log,
	pulse,
	setTimeDiff,
	openLink,
	getAdvertisementList;//获取广告栏

}
