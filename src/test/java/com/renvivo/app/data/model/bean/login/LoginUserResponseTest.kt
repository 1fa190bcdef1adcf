/*
 * Parses login answers with Gson into LoginUserResponse: a full answer fills every checked field,
 * and a sparse one leaves the lists empty but the nullable fields null.
 */
package com.renvivo.app.data.model.bean.login

import com.blankj.utilcode.util.GsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginUserResponseTest {

    @Test
    fun parsesTheLoginAnswer() {
        val json = """{"forcePwdChange":1,"nowTime":1700000000000,"staffInfo":{},"instInfo":{},
            "instList":[{},{}],"studentList":[{}],"codeList":["a","b"],"isAuditAccount":0,"homepageType":2}"""
        val r = GsonUtils.fromJson(json, LoginUserResponse::class.java)
        assertEquals(1, r.forcePwdChange)
        // 1700000000000 is far above Int's 2147483647, so nowTime must hold a Long.
        assertEquals(1700000000000, r.nowTime)
        // Even an empty object yields a non-null staffInfo.
        assertNotNull(r.staffInfo)
        assertEquals(2, r.instList.size)
        assertEquals(1, r.studentList.size)
        assertEquals(listOf("a", "b"), r.codeList)
        assertEquals(0, r.isAuditAccount)
        assertEquals(2, r.homepageType)
    }

    @Test
    fun missingListsAreEmptyAndMissingFlagsNull() {
        val r = GsonUtils.fromJson("""{"forcePwdChange":0}""", LoginUserResponse::class.java)
        // Lists absent from the JSON come out empty, not null, so callers can read their size
        // directly.
        assertTrue(r.instList.isEmpty())
        assertTrue(r.studentList.isEmpty())
        assertNull(r.parentInfo)
        // codeList, unlike instList and studentList, is null when absent.
        assertNull(r.codeList)
        assertNull(r.isShowInvite)
        assertNull(r.isVerifySms)
    }
}
