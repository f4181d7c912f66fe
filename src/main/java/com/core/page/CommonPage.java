/*
 * Paging result that copies page number, size, total, page count and records out of a MyBatis-Plus
 * IPage through the static page factory.
 */
package com.core.page;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.List;

import lombok.Data;

@Data
public class CommonPage<T> {

    private Integer pageNum;

    private Integer pageSize;

    private Integer totalSize;

    private Integer pages;

    private List<T> list;

    /**
     * Each long counter is narrowed with an int cast, so a total above Integer.MAX_VALUE would
     * wrap.
     */
    public static <T> CommonPage<T> page(IPage<T> page) {
        CommonPage<T> result = new CommonPage<>();
        result.setPageNum((int) page.getCurrent());
        result.setPageSize((int) page.getSize());
        result.setTotalSize((int) page.getTotal());
        result.setPages((int) page.getPages());
        result.setList(page.getRecords());
        return result;
    }
}
