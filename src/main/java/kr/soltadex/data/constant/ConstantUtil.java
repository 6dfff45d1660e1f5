/*
 * Collects shared string constants: material type codes, relative request paths for a WeChat
 * account service, account status values, object-storage key prefixes and a CDN base URL. Every
 * member is a public static final String read by name, so changing a value changes the requests or
 * keys built by every caller at once.
 */
package kr.soltadex.data.constant;

/**
 * 系统常量
 */
public class ConstantUtil {

    /**
     * 素材类型 (通用素材)
     */
    public static final String Material_TYPE_COMMON = "COMMON";
    /**
     * 素材类型 (用户素材)
     */
    public static final String Material_TYPE_USER = "USER";
    /**
     * 素材类型 (默认素材)
     */
    public static final String Material_TYPE_DEFAULT = "DEFAULT";


    /**
     * 微信登录
     */
    public static final String WX_USER_LOGIN_PATH = "/user/login";

    /**
     * 微信重登录
     */
    public static final String WX_USER_RELOGIN_PATH = "/user/reLogin";


    /**
     * 微信登录状态
     */
    public static final String WX_USER_CHECK_LOGIN_PATH = "/user/checkLogin";

    /**
     * 微信状态
     */
    public static final String WX_USER_GET_getState_PATH = "/user/getState";
    /**
     * 微信用户登录状态检测
     */
    public static final String WX_USER_CHECK_STATUS_PATH = "/user/checkStatus";

    /**
     * 微信好友
     */
    public static final String WX_GET_FRIENDS_PATH = "/user/getFriends";
    /**
     * 微信生成二维码
     */
    public static final String WX_GET_GENQRCODE_PATH = "/user/genQrcode";

    /**
     * 微信群
     */
    public static final String WX_GET_GROUP_PATH = "/user/getGroups";

    /**
     * 微信获取微信号所有联系人（好友+群）
     */
    public static final String WX_GET_ContactList_PATH = "/user/getContactList";

    /**
     * 微信重新上线
     */
    public static final String WX_GET_resumeOnline_PATH = "/user/resumeOnline";

    /**
     * 微信号退出登录
     */
    public static final String WX_USER_LOGOUT_PATH = "/user/logout";

    /**
     * 获取微信联系人
     */
    public static final String WX_GET_Contact_PATH = "/user/getContact";

    /**
     * 获取好友已有的标签名
     */
    public static final String WX_GET_getContactLabelList_PATH = "/user/getContactLabelList";

    /**
     * 给微信好友添加一个标签
     */
    public static final String WX_USER_AddContactLabel_PATH = "/user/addContactLabel";

    /**
     * 给微信好友打标签
     */
    public static final String WX_USER_SetContactLabel_PATH = "/user/setContactLabel";

    /**
     * 给微信好友删除标签
     */
    public static final String WX_USER_removeContactLabel_PATH = "/user/removeContactLabel";


    /**
     * 从微信群踢出成员
     */
    public static final String WX_USER_delGroupMember_PATH = "/user/delGroupMember";

    /**
     * 向群中添加好友
     */
    public static final String WX_USER_addGroupMember_PATH = "/user/addGroupMember";

    /**
     * 获取某个群中的成员
     */
    public static final String WX_GET_GROUPMEMBERS_PATH = "/user/getGroupMembers";


    /**
     * 获取群成员列表
     */
    public static final String WX_GET_GROUPMEMBERSLIST_PATH = "/user/getGroupMemberList";

    /**
     * 邀请好友进群
     */
    public static final String WX_ADD_GROUPMEMBERS_PATH = "/user/addGroupMembers";
    /**
     * 获取微信好友详细信息
     */
    public static final String WX_GET_FRIEND_PATH = "/user/getFriend";
    /**
     * 微信添加好友
     */
    public static final String WX_ADD_FRIEND_PATH = "/user/addFriend";

    /**
     * 微信发送消息给好友
     */
    public static final String WX_SEND_TO_FRIENDS_PATH = "/message/sendToFriend";

    /**
     * 获取微信端口
     */
    public static final String WX_GET_USER_PORT_PATH = "/sys/info";

    /**
     * 微信账号APP-在线 (online),  微信账号APP-二次确认中 (confirm),  微信账号APP-扫码中 (scan),
     * 微信账号APP-登录中 (login_success);
     */
    public static final String WX_ONLINE = "online";
    /**
     * These three and WX_ONLINE are the four account states named in the comment above; each value
     * is lowercase, and login_success is the only one with an underscore.
     */
    public static final String WX_CONFIRM = "confirm";
    public static final String WX_SCAN = "scan";
    public static final String WX_LOGIN_SUCCESS = "login_success";

    /**
     * This prefix and the two below both begin and end with a slash, so a file name a.jpg joined
     * to it gives /contact_avatar/a.jpg.
     */
    public static final String OSS_CONTACT_AVATAR = "/contact_avatar/";

    public static final String OSS_MSG_IMGS = "/msg_imgs/";

    public static final String OSS_MSG_RECORDING = "/msg_recording/";

    /**
     * Unlike the prefixes above, this one and EXPORTS_DIR have no leading slash, only a trailing
     * one, so a file name a.png gives login_qrcode/a.png.
     */
    public static final String OSS_WX_LOGIN_QRCODE = "login_qrcode/";

    public static final String EXPORTS_DIR = "exports/order/";

    public static final String OSS_DOMAIN = "https://cdn.example/";

}
