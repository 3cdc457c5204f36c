/*
 * Supplies fixed in-memory movie catalogues and sample playback sources for the app's screens. Six
 * lists of Movie entries back the home banner, the home recommendations, the movie, TV and anime
 * channels, and the ranking page. A lazily built aggregate joins five of those lists, leaving out
 * the banner list, and drops repeated titles so search and filtering see each title once. A
 * separate function builds two PlaybackSource lines, each with its own episode list, pointing at
 * public sample video URLs for exercising the player.
 */
package com.example.movielab.data.source.mock

import com.example.movielab.data.model.Episode
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.PlaybackSource

/**
 * As a Kotlin object, this is one shared instance created on first use. Its list properties are
 * built eagerly at that moment and exposed as read-only List values, so every caller reads the
 * same list and Movie instances rather than private copies.
 */
object MockDataSource {

    // 首页顶部轮播图（3张长横卡片）
    val bannerMovies = listOf(
        Movie(
            id = "banner_1",
            title = "玩具总动员5",
            poster = "https://images.unsplash.com/photo-1534447677768-be436bb09401?w=800&q=80",
            rating = 8.8,
            year = "2026",
            region = "美国",
            category = "动画",
            tags = listOf("主编推荐", "经典IP", "高分动画"),
            description = "经典动画IP续作重磅回归，胡迪与巴斯光年将面临数字智能时代的全新挑战与奇遇历险。",
            director = "安德鲁·斯坦顿",
            actors = "汤姆·汉克斯, 蒂姆·艾伦"
        ),
        Movie(
            id = "banner_2",
            title = "痴迷 (Obsession)",
            poster = "https://images.unsplash.com/photo-1478760329108-5c3ed9d495a0?w=800&q=80",
            rating = 7.6,
            year = "2025",
            region = "美国",
            category = "悬疑",
            tags = listOf("主编推荐", "心理悬疑"),
            description = "一部深入人心的心理悬疑之作，揭示人性深处最不可言说的偏执与秘密。",
            director = "大卫·芬奇",
            actors = "杰克·吉伦哈尔"
        ),
        Movie(
            id = "banner_3",
            title = "刺客纪元",
            poster = "https://images.unsplash.com/photo-1518709268805-4e9042af9f23?w=800&q=80",
            rating = 8.1,
            year = "2026",
            region = "英国",
            category = "动作",
            tags = listOf("主编推荐", "纪实史诗"),
            description = "在暗流涌动的历史节点中，一群坚守正义的无名之辈以信念斩断权谋黑暗。",
            director = "雷德利·斯科特",
            actors = "拉什纳·林奇"
        )
    )

    // 首页“推荐”分类下方的电影展示流（6部电影）
    val recommendMovies = listOf(
        Movie("rec_1", "护肝人", "https://images.unsplash.com/photo-1536440136628-849c177e76a1?w=600&q=80", 5.9, "2026", "澳大利亚 / 美国", "动作", listOf("动作", "冒险"), "在荒漠废土中，一位沉默寡言的硬汉与伙伴们踏上自我救赎的狂暴旅途。", "乔治·米勒", "汤姆·哈迪, 查理兹·塞隆"),
        Movie("rec_2", "我的妈耶", "https://images.unsplash.com/photo-1517604931442-7e0c8ed2963c?w=600&q=80", 6.0, "2026", "中国大陆", "喜剧", listOf("喜剧", "家庭"), "一场爆笑婚礼引发的乌龙连环案，两代人欢喜冤家的代际碰撞。", "开心麻花联合执导", "沈腾, 马丽"),
        Movie("rec_3", "爆弹", "https://images.unsplash.com/photo-1509281373149-e957c6296406?w=600&q=80", 7.1, "2025", "日本", "悬疑", listOf("悬疑", "犯罪"), "东京地铁发生突发引爆危机，刑警与天才嫌疑人展开高智商限时对决。", "白石和弥", "佐藤健, 菅田将晖"),
        Movie("rec_4", "空枪", "https://images.unsplash.com/photo-1485846234645-a62644f84728?w=600&q=80", 7.2, "2026", "中国大陆", "悬疑", listOf("悬疑", "犯罪"), "民国上海滩的一桩密室空枪迷局，错综复杂的情报密战由此展开。", "程耳", "梁朝伟, 王一博"),
        Movie("rec_5", "生化危机：爆发夜", "https://images.unsplash.com/photo-1579546929518-9e396f3cc809?w=600&q=80", 7.3, "2026", "德国 / 法国", "科幻", listOf("科幻", "惊悚"), "未知病毒撕裂欧洲古城，一支科研小队在围困中寻找最后的抗体血清。", "保罗·安德森", "米拉·乔沃维奇"),
        Movie("rec_6", "黑球", "https://images.unsplash.com/photo-1518709268805-4e9042af9f23?w=600&q=80", 8.7, "2026", "西班牙 / 法国", "剧情", listOf("剧情", "戛纳入围"), "在古典巴洛克修道院深处，一枚神秘黑球的降临彻底打破了宁静与秩序。", "佩德罗·阿莫多瓦", "安东尼奥·班德拉斯")
    )

    // 电影频道页数据
    val movieSectionList = listOf(
        Movie("sec_m1", "可能的爱", "https://images.unsplash.com/photo-1489599849927-2ee91cede3ba?w=600&q=80", 8.7, "2025", "韩国", "爱情", listOf("高分爱情", "治愈"), "四季更迭中关于相遇与离别的细腻篇章，温暖抚平都市孤独者的心灵。", "李沧东", "全度妍, 孔刘"),
        Movie("sec_m2", "门牙", "https://images.unsplash.com/photo-1594909122845-11baa439b7bf?w=600&q=80", 6.1, "2025", "中国大陆", "剧情", listOf("成长", "温情"), "小镇少年在换牙期所经历的懵懂成长日记，记录关于童年的笑声与泪水。", "张艺谋", "新生代演员阵容"),
        Movie("sec_m3", "小气鬼", "https://images.unsplash.com/photo-1515260268569-9271009adfdb?w=600&q=80", 7.5, "2025", "法国", "喜剧", listOf("法式幽默"), "一位视财如命的吝啬富豪，在机缘巧合下被迫面对一系列慈善荒诞闹剧。", "弗雷德·卡瓦耶", "丹尼·伯恩"),
        Movie("sec_m4", "给阿嬷的情书", "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=600&q=80", 9.3, "2026", "中国大陆", "剧情", listOf("高分推荐", "感动"), "一封跨越半个世纪的泛黄手书，串联起江南水乡几代女性的温情坚守。", "许鞍华", "归亚蕾, 惠英红")
    )

    // 电视剧频道页数据
    val tvSectionList = listOf(
        Movie("tv_1", "欢迎来龙餐馆", "https://images.unsplash.com/photo-1555396273-367ea4eb4db5?w=600&q=80", 8.7, "2026", "中国大陆", "美食 / 治愈", listOf("美食", "治愈"), "巷弄深处的百年餐馆，每一道传统珍馐后都藏着食客们百转千回的人间冷暖。", "陈晓卿", "群星客串"),
        Movie("tv_2", "逃出布迪秀", "https://images.unsplash.com/photo-1563089145-599997674d42?w=600&q=80", 7.4, "2026", "美国", "惊悚 / 悬疑", listOf("悬疑", "科幻"), "虚拟真人秀世界中的主角突然觉醒，试图打破摄影棚高墙逃出生天。", "查理·布鲁克", "布莱斯·达拉斯·霍华德"),
        Movie("tv_3", "敦煌英雄", "https://images.unsplash.com/photo-1509198397868-475647b2a1e5?w=600&q=80", 6.0, "2025", "中国大陆", "古装 / 历史", listOf("史诗", "历史"), "大唐盛世落幕后的河西走廊，张议潮率归义军孤军奋战收复河山壮丽史诗。", "曹盾", "章宇, 窦骁")
    )

    // 动漫频道页数据
    val animeSectionList = listOf(
        Movie("anime_1", "千与千寻", "https://images.unsplash.com/photo-1578632767115-351597cf2477?w=600&q=80", 9.4, "2001", "日本", "动画 / 奇幻", listOf("吉卜力", "神作"), "年幼的小千误入神灵世界，用勤劳与真诚找回父母和自我的经典冒险传奇。", "宫崎骏", "柊瑠美, 入野自由"),
        Movie("anime_2", "星际牛仔：天国之门", "https://images.unsplash.com/photo-1534447677768-be436bb09401?w=600&q=80", 9.1, "2001", "日本", "科幻 / 动作", listOf("爵士", "太空歌剧"), "火星万圣节前夕的生化袭击，赏金猎人斯派克与伙伴们追踪真凶的浪漫旅途。", "渡边信一郎", "山寺宏一, 石冢运升"),
        Movie("anime_3", "哈尔的移动城堡", "https://images.unsplash.com/photo-1509281373149-e957c6296406?w=600&q=80", 9.1, "2004", "日本", "奇幻 / 冒险", listOf("反战", "浪漫"), "被女巫施咒变老的少女苏菲，与英俊魔法师哈尔共同经历战火与救赎。", "宫崎骏", "倍赏千惠子, 木村拓哉")
    )

    // 排行榜频道页预设高分电影（12部）
    val rankTopRatedMovies = listOf(
        Movie("rank_1", "肖申克的救赎", "https://images.unsplash.com/photo-1509198397868-475647b2a1e5?w=600&q=80", 9.7, "1994", "美国", "剧情 / 犯罪", listOf("Top 1", "希望", "经典"), "希望是世间最美好的事物，美好的事物永不磨灭。安迪在肖申克监狱长达二十年的坚守与救赎。", "弗兰克·德拉邦特", "蒂姆·罗宾斯, 摩根·弗里曼"),
        Movie("rank_2", "霸王别姬", "https://images.unsplash.com/photo-1517604931442-7e0c8ed2963c?w=600&q=80", 9.6, "1993", "中国大陆 / 中国香港", "剧情 / 爱情", listOf("戛纳金棕榈", "艺术巅峰"), "不疯魔不成活。京剧名伶程蝶衣与段小楼半个世纪的风雨悲欢与宿命纠缠。", "陈凯歌", "张国荣, 张丰毅, 巩俐"),
        Movie("rank_3", "泰坦尼克号", "https://images.unsplash.com/photo-1518709268805-4e9042af9f23?w=600&q=80", 9.5, "1997", "美国", "爱情 / 灾难", listOf("奥斯卡11项大奖", "永恒绝唱"), "你跳我也跳。一艘永不沉没的巨轮，见证跨越阶级与生死的至真爱恋。", "詹姆斯·卡梅隆", "莱昂纳多·迪卡普里奥, 凯特·温斯莱特"),
        Movie("rank_4", "阿甘正传", "https://images.unsplash.com/photo-1485846234645-a62644f84728?w=600&q=80", 9.5, "1994", "美国", "剧情 / 爱情", listOf("人生哲学", "奥斯卡最佳影片"), "生活就像一盒巧克力，你永远不知道下一颗是什么味道。阿甘纯真奔跑的一生。", "罗伯特·泽米吉斯", "汤姆·汉克斯, 罗宾·怀特"),
        Movie("rank_5", "千与千寻", "https://images.unsplash.com/photo-1578632767115-351597cf2477?w=600&q=80", 9.4, "2001", "日本", "动画 / 奇幻", listOf("柏林金熊奖", "奥斯卡最佳动画"), "千万不要回头。在神秘的汤屋中，少女千寻重新找到了名字与力量。", "宫崎骏", "柊瑠美, 入野自由"),
        Movie("rank_6", "星际穿越", "https://images.unsplash.com/photo-1478760329108-5c3ed9d495a0?w=600&q=80", 9.4, "2014", "美国 / 英国", "科幻 / 冒险", listOf("硬核科幻", "父女深情"), "爱不是人类发明的东西，它一直存在且可以跨越时间和空间。探索五维黑洞奇点。", "克里斯托弗·诺兰", "马修·麦康纳, 安妮·海瑟薇"),
        Movie("rank_7", "美丽人生", "https://images.unsplash.com/photo-1536440136628-849c177e76a1?w=600&q=80", 9.5, "1997", "意大利", "剧情 / 喜剧", listOf("父爱至上", "伟大悲喜剧"), "早安，我的公主！在纳粹集中营残酷的阴影下，父亲用谎言为儿子编织的游戏奇迹。", "罗伯托·贝尼尼", "罗伯托·贝尼尼, 尼可莱塔·布拉斯基"),
        Movie("rank_8", "这个杀手不太冷", "https://images.unsplash.com/photo-1534447677768-be436bb09401?w=600&q=80", 9.4, "1994", "法国 / 美国", "动作 / 犯罪", listOf("影史经典", "孤独共鸣"), "生活是否总是如此艰辛？还是只有童年如此？——总是如此。", "吕克·贝松", "让·雷诺, 娜塔莉·波特曼"),
        Movie("rank_9", "盗梦空间", "https://images.unsplash.com/photo-1518709268805-4e9042af9f23?w=600&q=80", 9.4, "2010", "美国 / 英国", "科幻 / 悬疑", listOf("梦境迷宫", "烧脑神作"), "最顽固的寄生虫是想法。一层又一层的梦境潜入，陀螺是否终将停下？", "克里斯托弗·诺兰", "莱昂纳多·迪卡普里奥, 约瑟夫·高登-莱维特"),
        Movie("rank_10", "楚门的世界", "https://images.unsplash.com/photo-1526374965328-7f61d4dc18c5?w=600&q=80", 9.4, "1998", "美国", "剧情 / 科幻", listOf("寓言", "自由意志"), "假如再也见不到你，祝你早安、午安、晚安！走向真实世界的无畏一步。", "彼得·威尔", "金·凯瑞, 劳拉·琳妮"),
        Movie("rank_11", "辛德勒的名单", "https://images.unsplash.com/photo-1509281373149-e957c6296406?w=600&q=80", 9.5, "1993", "美国", "剧情 / 历史", listOf("救赎名单", "黑白史诗"), "拯救一人，即拯救整个世界。一个德国商人在二战阴霾中拯救上千犹太生命的壮举。", "史蒂文·斯皮尔伯格", "连姆·尼森, 本·金斯利"),
        Movie("rank_12", "忠犬八公的故事", "https://images.unsplash.com/photo-1555396273-367ea4eb4db5?w=600&q=80", 9.4, "2009", "美国 / 英国", "剧情", listOf("催泪巨作", "忠诚誓约"), "它不懂什么是死亡，它只知道在车站日复一日等待那个永远不会回来的主人。", "莱塞·霍尔斯道姆", "理查·基尔, 萨拉·罗默尔")
    )

    /**
     * 检索/过滤用的聚合数据：
     * 依次合并首页推荐、电影、电视剧、动漫和排行榜数据，并按标题去重。
     */
    val allFilterMovies by lazy {
        // This block runs only once, on the first read of allFilterMovies. By then every list
        // declared above is already initialised, and later reads return the cached result. The
        // default lazy mode synchronises that first computation, so concurrent first reads still
        // build it only once. bannerMovies is not added here, so banner titles stay out of search
        // and filtering unless they also appear in another list.
        val combined = mutableListOf<Movie>()
        // The order of these addAll calls sets which entry wins when titles repeat, because
        // distinctBy keeps the first Movie seen for each title. The counts before deduplication
        // are 6 + 4 + 3 + 3 + 12 = 28 entries.
        combined.addAll(recommendMovies)
        combined.addAll(movieSectionList)
        combined.addAll(tvSectionList)
        // Anime is added before the ranking list. For the title shared by anime_1 and rank_5, the
        // anime entry therefore survives with its own id, tags and description, and rank_5 is
        // dropped, leaving 27 movies.
        combined.addAll(animeSectionList)
        // The ranking list goes last, so any of its titles already seen earlier are discarded.
        // Moving this call ahead of the anime list would flip the outcome above and keep rank_5
        // instead of anime_1. Deduplication compares titles only, so two entries with different
        // ids but the same title collapse into one.
        combined.addAll(rankTopRatedMovies)
        // 移除标题重复的电影，保留首次出现的条目
        combined.distinctBy { it.title }
    }

    // 获取播放器测试用的示例播放源集合（HLS 与 MP4 直链）
    fun getSamplePlaybackSources(movieTitle: String): List<PlaybackSource> {
        // A new list is built on every call, with the two sources in a fixed order. The first
        // source holds three episodes whose URLs are MP4 files. The second holds an HLS .m3u8
        // playlist followed by an MP4 backup. Episode ids differ across both sources, so an id
        // alone identifies one episode within the returned list, and source ids separate the two
        // lines.
        return listOf(
            PlaybackSource(
                id = "src_fast",
                name = "线路一 · 极速源 (HLS/MP4)",
                episodes = listOf(
                    Episode("ep_1", "正片 1080P", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"),
                    Episode("ep_2", "预告片 HD", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4"),
                    Episode("ep_3", "花絮 4K", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4")
                )
            ),
            PlaybackSource(
                id = "src_ruyi",
                name = "线路二 · 如意源 (流媒体)",
                episodes = listOf(
                    Episode("ep_r1", "全片 高清", "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"),
                    Episode("ep_r2", "备份通道", "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4")
                )
            )
        )
    }
}
