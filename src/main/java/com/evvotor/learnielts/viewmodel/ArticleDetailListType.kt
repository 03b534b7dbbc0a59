package com.evvotor.learnielts.viewmodel

import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.ArticleDetail

/**
 * Gson 反序列化文章详情列表所用的泛型类型，子类化以保留泛型信息
 */
class ArticleDetailListType : TypeToken<List<ArticleDetail>>()
