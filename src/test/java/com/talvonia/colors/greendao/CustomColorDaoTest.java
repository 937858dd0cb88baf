/*
 * Checks that the shared session's custom colour DAO keeps a batch insert, applies an update by id
 * and returns rows sorted by id.
 */
package com.talvonia.colors.greendao;

import static org.junit.Assert.assertEquals;

import com.talvonia.colors.comm.DatabaseHolder;
import com.talvonia.colors.entity.CustomColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomColorDaoTest {

    @Test
    public void storesReadsAndUpdatesColoursInOrder() {
        CustomColorDao dao = DatabaseHolder.getDaoSession().getCustomColorDao();
        dao.deleteAll();
        // Ids go in as 2 then 1, so only the ascending sort below puts red (id 1) first; the
        // update replaces id 2's green with blue.
        dao.insertInTx(new CustomColor(2, 0xFF00FF00), new CustomColor(1, 0xFFFF0000));
        CustomColor changed = new CustomColor(2, 0xFF0000FF);
        dao.update(changed);

        List<CustomColor> colors = dao.queryBuilder().orderAsc(CustomColorDao.Properties.Id).list();
        assertEquals(2, colors.size());
        assertEquals(0xFFFF0000, colors.get(0).getColor());
        assertEquals(0xFF0000FF, colors.get(1).getColor());
    }
}
