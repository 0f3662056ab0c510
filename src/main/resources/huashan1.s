drawBlackRect
say 0 0 "华山之巅，云海翻腾。|少年吴茗自幼在华山派学艺。"
setNpcAtt 0 "门派" 3
showNpc 4
say 4 0 "茗儿，武当的长生道人今日来访。|你就陪道长过几招，学学出招之道。"
say -1 0 "是，师父！"
cleanBlackRect
fight 4 1 11
say 11 0 "孺子可教。方才那招剑法就传给你吧。"
addSkill 0 8
say 4 0 "茗儿，你也该下山历练了。|临行前去和师姐#1郑薇语#0道个别。"
addQuest 1
addLog 1
lockSence 1 1
lockSence 2 1
lockSence 3 1
lockSence 4 1
lockSence 5 1
lockSence 6 1
lockSence 9 1
say 0 0 "在城中按右软键可前往其他城市。"
