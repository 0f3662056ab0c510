k = getChar
say $k 0 "这件宝物的来历，我也看不出来。"
