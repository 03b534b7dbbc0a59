package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// 词典查询（MainActivity 通过 viewModels() 创建）
class DictionaryViewModel(application: Application) : AndroidViewModel(application)
