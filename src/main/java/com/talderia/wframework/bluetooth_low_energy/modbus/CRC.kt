/*
 * Computes a two-byte table-driven checksum over the first six values of an integer array and
 * writes it into positions 6 and 7 of that same array. A single shared instance, reached through
 * the companion's instance property, supplies a 512-entry lookup table, which the property getter
 * fills the first time it is read. Each loop step combines the next value with the running h to
 * pick an index, then takes the new h from the first half of the table and the new n from the
 * second half. Callers must pass values already masked to 0..255 in an array of at least eight
 * elements.
 */
package com.talderia.wframework.bluetooth_low_energy.modbus

/**
 * Holds the lookup table and the checksum routine; the code shown reaches it only through the
 * shared instance, though the constructor is public.
 */
class CRC {
    // Modbus CRC-16 lookup table: high-byte values at 0..255, low-byte values at 256..511; filled on first access
    val hashTable: Array<Int> = Array(512) { 0 }
        get() {
            // The array starts as all zeros, so element 1 differing from 0xc1 marks an unfilled
            // table; once filled, later reads skip the assignments and return the same array.
            if (field[1] != 0xc1) {
                // Assigns all 512 positions in one statement, the first half at 0..255 and the
                // second at 256..511; appendCRC adds 256 to an index to reach the matching
                // second-half entry, so both halves must keep this index-aligned layout.
                field[0] = 0x0; field[1] = 0xc1; field[2] = 0x81; field[3] = 0x40; field[4] = 0x1; field[5] = 0xc0; field[6] = 0x80; field[7] = 0x41; field[8] = 0x1; field[9] = 0xc0; field[10] = 0x80; field[11] = 0x41; field[12] = 0x0; field[13] = 0xc1; field[14] = 0x81; field[15] = 0x40; field[16] = 0x1; field[17] = 0xc0; field[18] = 0x80; field[19] = 0x41; field[20] = 0x0; field[21] = 0xc1; field[22] = 0x81; field[23] = 0x40; field[24] = 0x0; field[25] = 0xc1; field[26] = 0x81; field[27] = 0x40; field[28] = 0x1; field[29] = 0xc0; field[30] = 0x80; field[31] = 0x41; field[32] = 0x1; field[33] = 0xc0; field[34] = 0x80; field[35] = 0x41; field[36] = 0x0; field[37] = 0xc1; field[38] = 0x81; field[39] = 0x40; field[40] = 0x0; field[41] = 0xc1; field[42] = 0x81; field[43] = 0x40; field[44] = 0x1; field[45] = 0xc0; field[46] = 0x80; field[47] = 0x41; field[48] = 0x0; field[49] = 0xc1; field[50] = 0x81; field[51] = 0x40; field[52] = 0x1; field[53] = 0xc0; field[54] = 0x80; field[55] = 0x41; field[56] = 0x1; field[57] = 0xc0; field[58] = 0x80; field[59] = 0x41; field[60] = 0x0; field[61] = 0xc1; field[62] = 0x81; field[63] = 0x40; field[64] = 0x1; field[65] = 0xc0; field[66] = 0x80; field[67] = 0x41; field[68] = 0x0; field[69] = 0xc1; field[70] = 0x81; field[71] = 0x40; field[72] = 0x0; field[73] = 0xc1; field[74] = 0x81; field[75] = 0x40; field[76] = 0x1; field[77] = 0xc0; field[78] = 0x80; field[79] = 0x41; field[80] = 0x0; field[81] = 0xc1; field[82] = 0x81; field[83] = 0x40; field[84] = 0x1; field[85] = 0xc0; field[86] = 0x80; field[87] = 0x41; field[88] = 0x1; field[89] = 0xc0; field[90] = 0x80; field[91] = 0x41; field[92] = 0x0; field[93] = 0xc1; field[94] = 0x81; field[95] = 0x40; field[96] = 0x0; field[97] = 0xc1; field[98] = 0x81; field[99] = 0x40; field[100] = 0x1; field[101] = 0xc0; field[102] = 0x80; field[103] = 0x41; field[104] = 0x1; field[105] = 0xc0; field[106] = 0x80; field[107] = 0x41; field[108] = 0x0; field[109] = 0xc1; field[110] = 0x81; field[111] = 0x40; field[112] = 0x1; field[113] = 0xc0; field[114] = 0x80; field[115] = 0x41; field[116] = 0x0; field[117] = 0xc1; field[118] = 0x81; field[119] = 0x40; field[120] = 0x0; field[121] = 0xc1; field[122] = 0x81; field[123] = 0x40; field[124] = 0x1; field[125] = 0xc0; field[126] = 0x80; field[127] = 0x41; field[128] = 0x1; field[129] = 0xc0; field[130] = 0x80; field[131] = 0x41; field[132] = 0x0; field[133] = 0xc1; field[134] = 0x81; field[135] = 0x40; field[136] = 0x0; field[137] = 0xc1; field[138] = 0x81; field[139] = 0x40; field[140] = 0x1; field[141] = 0xc0; field[142] = 0x80; field[143] = 0x41; field[144] = 0x0; field[145] = 0xc1; field[146] = 0x81; field[147] = 0x40; field[148] = 0x1; field[149] = 0xc0; field[150] = 0x80; field[151] = 0x41; field[152] = 0x1; field[153] = 0xc0; field[154] = 0x80; field[155] = 0x41; field[156] = 0x0; field[157] = 0xc1; field[158] = 0x81; field[159] = 0x40; field[160] = 0x0; field[161] = 0xc1; field[162] = 0x81; field[163] = 0x40; field[164] = 0x1; field[165] = 0xc0; field[166] = 0x80; field[167] = 0x41; field[168] = 0x1; field[169] = 0xc0; field[170] = 0x80; field[171] = 0x41; field[172] = 0x0; field[173] = 0xc1; field[174] = 0x81; field[175] = 0x40; field[176] = 0x1; field[177] = 0xc0; field[178] = 0x80; field[179] = 0x41; field[180] = 0x0; field[181] = 0xc1; field[182] = 0x81; field[183] = 0x40; field[184] = 0x0; field[185] = 0xc1; field[186] = 0x81; field[187] = 0x40; field[188] = 0x1; field[189] = 0xc0; field[190] = 0x80; field[191] = 0x41; field[192] = 0x0; field[193] = 0xc1; field[194] = 0x81; field[195] = 0x40; field[196] = 0x1; field[197] = 0xc0; field[198] = 0x80; field[199] = 0x41; field[200] = 0x1; field[201] = 0xc0; field[202] = 0x80; field[203] = 0x41; field[204] = 0x0; field[205] = 0xc1; field[206] = 0x81; field[207] = 0x40; field[208] = 0x1; field[209] = 0xc0; field[210] = 0x80; field[211] = 0x41; field[212] = 0x0; field[213] = 0xc1; field[214] = 0x81; field[215] = 0x40; field[216] = 0x0; field[217] = 0xc1; field[218] = 0x81; field[219] = 0x40; field[220] = 0x1; field[221] = 0xc0; field[222] = 0x80; field[223] = 0x41; field[224] = 0x1; field[225] = 0xc0; field[226] = 0x80; field[227] = 0x41; field[228] = 0x0; field[229] = 0xc1; field[230] = 0x81; field[231] = 0x40; field[232] = 0x0; field[233] = 0xc1; field[234] = 0x81; field[235] = 0x40; field[236] = 0x1; field[237] = 0xc0; field[238] = 0x80; field[239] = 0x41; field[240] = 0x0; field[241] = 0xc1; field[242] = 0x81; field[243] = 0x40; field[244] = 0x1; field[245] = 0xc0; field[246] = 0x80; field[247] = 0x41; field[248] = 0x1; field[249] = 0xc0; field[250] = 0x80; field[251] = 0x41; field[252] = 0x0; field[253] = 0xc1; field[254] = 0x81; field[255] = 0x40; field[256] = 0x0; field[257] = 0xc0; field[258] = 0xc1; field[259] = 0x1; field[260] = 0xc3; field[261] = 0x3; field[262] = 0x2; field[263] = 0xc2; field[264] = 0xc6; field[265] = 0x6; field[266] = 0x7; field[267] = 0xc7; field[268] = 0x5; field[269] = 0xc5; field[270] = 0xc4; field[271] = 0x4; field[272] = 0xcc; field[273] = 0xc; field[274] = 0xd; field[275] = 0xcd; field[276] = 0xf; field[277] = 0xcf; field[278] = 0xce; field[279] = 0xe; field[280] = 0xa; field[281] = 0xca; field[282] = 0xcb; field[283] = 0xb; field[284] = 0xc9; field[285] = 0x9; field[286] = 0x8; field[287] = 0xc8; field[288] = 0xd8; field[289] = 0x18; field[290] = 0x19; field[291] = 0xd9; field[292] = 0x1b; field[293] = 0xdb; field[294] = 0xda; field[295] = 0x1a; field[296] = 0x1e; field[297] = 0xde; field[298] = 0xdf; field[299] = 0x1f; field[300] = 0xdd; field[301] = 0x1d; field[302] = 0x1c; field[303] = 0xdc; field[304] = 0x14; field[305] = 0xd4; field[306] = 0xd5; field[307] = 0x15; field[308] = 0xd7; field[309] = 0x17; field[310] = 0x16; field[311] = 0xd6; field[312] = 0xd2; field[313] = 0x12; field[314] = 0x13; field[315] = 0xd3; field[316] = 0x11; field[317] = 0xd1; field[318] = 0xd0; field[319] = 0x10; field[320] = 0xf0; field[321] = 0x30; field[322] = 0x31; field[323] = 0xf1; field[324] = 0x33; field[325] = 0xf3; field[326] = 0xf2; field[327] = 0x32; field[328] = 0x36; field[329] = 0xf6; field[330] = 0xf7; field[331] = 0x37; field[332] = 0xf5; field[333] = 0x35; field[334] = 0x34; field[335] = 0xf4; field[336] = 0x3c; field[337] = 0xfc; field[338] = 0xfd; field[339] = 0x3d; field[340] = 0xff; field[341] = 0x3f; field[342] = 0x3e; field[343] = 0xfe; field[344] = 0xfa; field[345] = 0x3a; field[346] = 0x3b; field[347] = 0xfb; field[348] = 0x39; field[349] = 0xf9; field[350] = 0xf8; field[351] = 0x38; field[352] = 0x28; field[353] = 0xe8; field[354] = 0xe9; field[355] = 0x29; field[356] = 0xeb; field[357] = 0x2b; field[358] = 0x2a; field[359] = 0xea; field[360] = 0xee; field[361] = 0x2e; field[362] = 0x2f; field[363] = 0xef; field[364] = 0x2d; field[365] = 0xed; field[366] = 0xec; field[367] = 0x2c; field[368] = 0xe4; field[369] = 0x24; field[370] = 0x25; field[371] = 0xe5; field[372] = 0x27; field[373] = 0xe7; field[374] = 0xe6; field[375] = 0x26; field[376] = 0x22; field[377] = 0xe2; field[378] = 0xe3; field[379] = 0x23; field[380] = 0xe1; field[381] = 0x21; field[382] = 0x20; field[383] = 0xe0; field[384] = 0xa0; field[385] = 0x60; field[386] = 0x61; field[387] = 0xa1; field[388] = 0x63; field[389] = 0xa3; field[390] = 0xa2; field[391] = 0x62; field[392] = 0x66; field[393] = 0xa6; field[394] = 0xa7; field[395] = 0x67; field[396] = 0xa5; field[397] = 0x65; field[398] = 0x64; field[399] = 0xa4; field[400] = 0x6c; field[401] = 0xac; field[402] = 0xad; field[403] = 0x6d; field[404] = 0xaf; field[405] = 0x6f; field[406] = 0x6e; field[407] = 0xae; field[408] = 0xaa; field[409] = 0x6a; field[410] = 0x6b; field[411] = 0xab; field[412] = 0x69; field[413] = 0xa9; field[414] = 0xa8; field[415] = 0x68; field[416] = 0x78; field[417] = 0xb8; field[418] = 0xb9; field[419] = 0x79; field[420] = 0xbb; field[421] = 0x7b; field[422] = 0x7a; field[423] = 0xba; field[424] = 0xbe; field[425] = 0x7e; field[426] = 0x7f; field[427] = 0xbf; field[428] = 0x7d; field[429] = 0xbd; field[430] = 0xbc; field[431] = 0x7c; field[432] = 0xb4; field[433] = 0x74; field[434] = 0x75; field[435] = 0xb5; field[436] = 0x77; field[437] = 0xb7; field[438] = 0xb6; field[439] = 0x76; field[440] = 0x72; field[441] = 0xb2; field[442] = 0xb3; field[443] = 0x73; field[444] = 0xb1; field[445] = 0x71; field[446] = 0x70; field[447] = 0xb0; field[448] = 0x50; field[449] = 0x90; field[450] = 0x91; field[451] = 0x51; field[452] = 0x93; field[453] = 0x53; field[454] = 0x52; field[455] = 0x92; field[456] = 0x96; field[457] = 0x56; field[458] = 0x57; field[459] = 0x97; field[460] = 0x55; field[461] = 0x95; field[462] = 0x94; field[463] = 0x54; field[464] = 0x9c; field[465] = 0x5c; field[466] = 0x5d; field[467] = 0x9d; field[468] = 0x5f; field[469] = 0x9f; field[470] = 0x9e; field[471] = 0x5e; field[472] = 0x5a; field[473] = 0x9a; field[474] = 0x9b; field[475] = 0x5b; field[476] = 0x99; field[477] = 0x59; field[478] = 0x58; field[479] = 0x98; field[480] = 0x88; field[481] = 0x48; field[482] = 0x49; field[483] = 0x89; field[484] = 0x4b; field[485] = 0x8b; field[486] = 0x8a; field[487] = 0x4a; field[488] = 0x4e; field[489] = 0x8e; field[490] = 0x8f; field[491] = 0x4f; field[492] = 0x8d; field[493] = 0x4d; field[494] = 0x4c; field[495] = 0x8c; field[496] = 0x44; field[497] = 0x84; field[498] = 0x85; field[499] = 0x45; field[500] = 0x87; field[501] = 0x47; field[502] = 0x46; field[503] = 0x86; field[504] = 0x82; field[505] = 0x42; field[506] = 0x43; field[507] = 0x83; field[508] = 0x41; field[509] = 0x81; field[510] = 0x80; field[511] = 0x40
            }
            // Returns the backing array itself, so a caller that writes into it changes what every
            // later checksum reads.
            return field
        }

    // Computes the CRC over data[0..5] and stores it in data[6] and data[7]
    fun appendCRC(data: Array<Int>): Array<Int> {
        // n and h together form the running checksum state, and both start at 0xff before any
        // value is read.
        var n: Int
        var h = 0xff
        n = 0xff
        // Only indices 0..5 are read, whatever the array length, so the checksum always covers
        // exactly six values; an array shorter than six throws ArrayIndexOutOfBoundsException
        // here.
        for (i in 0..5) {
            val value = data[i]
            // Each value must lie in 0..255 so that xor with h, itself always in 0..255 because
            // every table entry is, yields an index inside the first half; for example data[0] =
            // 0x01 with the initial h = 0xff gives index 0xfe, which is 254.
            val index = value.xor(h)
            // The new h uses the old n, so this must run before n is overwritten on the next line;
            // in the example h becomes 0xff xor hashTable[254]. The table is read through the
            // shared instance, not this, so every CRC object uses the same table.
            h = n.xor(CRC.instance.hashTable[index])
            // n takes the matching second-half entry, index 254 plus 256 giving position 510 in
            // the example.
            n = CRC.instance.hashTable[index + 256]
        }

        // Positions 6 and 7 are overwritten rather than appended, so the array needs at least
        // eight elements and whatever it held there is lost; h is stored first and n second.
        data[6] = h
        data[7] = n

        // Returns the same array it was given, now changed in place.
        return data
    }

    /**
     * The nested object is initialised only when instance is first read, so the shared CRC is
     * built lazily and once, through JVM class initialisation.
     */
    private object Holder { val INSTANCE = CRC() }

    companion object {
        /**
         * Every caller going through this property shares one CRC and therefore one lookup table.
         */
        val instance: CRC
            get() = Holder.INSTANCE
    }
}
