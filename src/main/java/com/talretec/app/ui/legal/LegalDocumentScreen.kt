/*
 * Shows one of two fixed legal texts on a scrollable screen with a top bar and a back button. The
 * screen picks both its title and its section list from the LegalDocument value, then draws each
 * section as a bold heading followed by body text with fixed gaps. The sections live in private
 * file-level lists, so wording changes are made only in those lists.
 */
package com.talretec.app.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talretec.app.LegalDocument

/**
 * The opt-in is needed because TopAppBar is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentScreen(document: LegalDocument, onBack: () -> Unit) {
    // Any value other than TERMS falls to the privacy title, so a new LegalDocument value would
    // silently show as the privacy policy.
    val title = if (document == LegalDocument.TERMS) "使用条款" else "隐私政策"
    // This must test the same condition as the title line, or the title and the body could
    // disagree.
    val sections = if (document == LegalDocument.TERMS) termsSections else privacySections
    // The Scaffold's inner padding is applied before the scroll modifier so the content starts
    // below the top bar. The back action is passed straight through, and the screen keeps no
    // navigation state.
    Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") } }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            // The update line is a fixed string, separate from the section data, so it has to be
            // edited by hand whenever either text changes.
            Text("更新日期：2026年6月12日", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(18.dp))
            // Sections are drawn in list order. An empty list would leave only the update line.
            sections.forEach { section ->
                Text(section.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // Each section leaves a 6 dp gap between heading and body and a 20 dp gap after
                // the body. The last section also gets the trailing gap.
                Spacer(Modifier.height(6.dp))
                Text(section.body, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * The section number is part of the title string and is not generated, so reordering entries means
 * renumbering them by hand.
 */
private data class LegalSection(val title: String, val body: String)

/**
 * The nine terms sections are written out in display order.
 */
private val termsSections = listOf(
    LegalSection("1. 条款适用", "欢迎使用无价之宝。注册、登录或继续使用本应用，即表示你已阅读并同意本条款与隐私政策。当前版本为开发测试版本，正式运营前可能继续调整功能和规则。"),
    LegalSection("2. 账号与安全", "你应提供合法、真实的账号信息并妥善保管密码，不得冒用他人身份、转让账号或利用账号实施违法行为。发现账号异常时应及时修改密码并联系运营者。"),
    LegalSection("3. 物品发布", "本应用用于免费赠送闲置物品。发布者应保证物品来源合法、描述和图片真实，不得发布违法、危险、侵权、虚假、色情、违禁或需要资质许可的物品，也不得借免费赠送名义从事收费交易、引流或诈骗。"),
    LegalSection("4. 认领与交付", "发布者可自主指定获得者。双方应自行确认自提、快递下单和交付细节，并注意人身、财产与个人信息安全。本应用提供信息交流工具，不参与物品质量鉴定、运输或线下交付。"),
    LegalSection("5. 聊天与社区秩序", "用户不得在群聊或私聊中辱骂、骚扰、发布广告、泄露他人隐私或传播违法信息。群主可移出群成员；被移出的用户不能再次加入对应群聊。物品认领或下架后，相关群聊可能停止发言。"),
    LegalSection("6. 举报与管理", "用户可举报违规物品。达到系统规则设定的不同用户举报数量后，物品可能自动下架；管理员也可审核、下架、恢复或删除内容，并对严重违规账号采取限制措施。"),
    LegalSection("7. 用户内容", "你保留对自己发布内容依法享有的权利，并授权本应用在提供、维护和展示服务所必要的范围内存储、处理和展示相关文字、图片及聊天内容。删除物品时，关联图片和聊天数据将按产品规则处理。"),
    LegalSection("8. 服务变更与责任", "我们会尽力保障服务稳定，但网络、设备、第三方基础设施或不可抗力可能导致中断。因用户自行线下见面、运输、披露敏感信息或违反本条款造成的损失，应由相关责任方依法承担。"),
    LegalSection("9. 联系与生效", "如需问题反馈、违规举报、账号申诉或注销咨询，可通过微信号 sample_helper 联系。添加时请备注“无价之宝 + 用户名”。本应用目前处于开发测试阶段，正式公开发布前将继续补充运营者名称和其他有效联系渠道。")
)

/**
 * The privacy sections use the same shape, and both lists are built once when the file is first
 * loaded.
 */
private val privacySections = listOf(
    LegalSection("1. 我们处理的信息", "为提供服务，我们会处理用户名、加密后的密码、登录令牌、物品标题与描述、城市和区域、获取方式、上传图片、认领关系、群聊和私聊消息、举报内容及必要的操作时间。服务器还可能记录网络请求和异常日志。"),
    LegalSection("2. 使用目的", "上述信息用于注册登录、展示和筛选物品、生成缩略图、建立聊天、完成认领、处理举报、保障账号与服务安全、排查故障以及履行法律义务。我们不会将这些信息用于与本应用无关的自动化营销。"),
    LegalSection("3. 设备权限与本地存储", "本应用使用网络权限访问服务端，并通过 Android 系统图片选择器读取你主动选择的图片，不申请读取全部相册的权限。为实现记住登录信息，应用会在本机保存最近成功登录的用户名和密码；修改用户名或密码后会同步更新，退出登录不会自动清除这组记忆信息。请仅在可信设备上使用该功能。"),
    LegalSection("4. 存储与保留", "物品原图和缩略图存储在服务端本地目录，业务数据和聊天记录存储在数据库中，验证码短期存储在 Redis 中。我们会在实现功能所需期间保留信息；删除物品时会删除其关联图片、群聊和聊天数据。法律另有要求的除外。"),
    LegalSection("5. 信息共享", "物品内容、发布者用户名、地区和获取方式会向其他用户展示；群聊成员可查看群聊消息，认领双方可查看私聊消息。当前版本未接入广告或第三方统计 SDK，也不会出售个人信息。依法配合有权机关或保护用户安全时，可能按法律要求提供必要信息。"),
    LegalSection("6. 你的权利", "你可以在应用内修改用户名和密码，编辑、下架或删除自己发布的物品，也可以在“我的”页面自助注销账号。注销后，账号、发布内容及相关数据将按注销页面说明处理；法律法规要求保留的信息除外。"),
    LegalSection("7. 安全保护", "服务端使用不可逆密码哈希保存密码，并通过访问令牌验证身份。请勿在描述或聊天中发送身份证号、银行卡、精确住址等非必要敏感信息。任何网络服务都无法保证绝对安全，我们会持续改进保护措施。"),
    LegalSection("8. 未成年人", "未成年人应在监护人指导和同意下使用本应用，不应独自与陌生人线下见面或安排高风险交付。监护人发现未成年人信息被不当处理时，可要求运营者依法处理。"),
    LegalSection("9. 政策更新与联系", "本政策依据《中华人民共和国个人信息保护法》等适用规则制定。功能或处理方式发生重大变化时，我们会更新本政策。如需行使个人信息相关权利、反馈隐私问题或咨询账号注销，可通过微信号 sample_helper 联系，添加时请备注“无价之宝 + 用户名”。正式公开发布前将继续补充运营者身份和其他联系信息。")
)
