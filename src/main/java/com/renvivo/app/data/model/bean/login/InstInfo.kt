package com.renvivo.app.data.model.bean.login

/** Part of [LoginUserResponse]; no code reads its members. */
class InstInfo
