/*
 * Keeps an ordered list of ContentsEntity built from API or database packages, with a parallel
 * list of ids used to skip duplicates. initData clears both lists before adding, while addData
 * appends. Ids that are already present or equal to 0 are dropped.
 */
package jp.co.calnera.discpluslib.entity;

import java.util.ArrayList;
import java.util.List;

import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.models.DBPackageModel;

public class ContentsListEntity {

  private List<ContentsEntity> data = new ArrayList<>();
  /**
   * Ids already added, checked by a linear scan on every insert. removeAll and initData clear this
   * list together with data.
   */
  private List<Integer> keyList = new ArrayList<>();

  public void initData(APIPackageListEntity list, boolean isTablet) {
    data.clear();
    keyList.clear();
    addData(list, isTablet);
  }

  public void initData(List<DBPackageModel> list, boolean isTablet, List<String> availableDateList, List<ContentsEntity.PackageDownloadState> stateList) {
    data.clear();
    keyList.clear();
    addData(list, isTablet, availableDateList, stateList);
  }

  public void addData(APIPackageListEntity list, boolean isTablet) {
    List<APIPackageEntity> packageEntityList = list.getPackages();
    for (int i = 0; i < packageEntityList.size(); i++) {
      APIPackageEntity packageEntity = packageEntityList.get(i);
      if (packageEntity.getId() != 0 && !keyList.contains(packageEntity.getId())) {
        keyList.add(packageEntity.getId());
        data.add(new ContentsEntity(packageEntity, isTablet));
      }
    }
  }

  /**
   * availableDateList and stateList must have at least as many entries as list and line up with it
   * by index. Entry i uses element i of each, even when earlier entries were skipped as
   * duplicates.
   */
  public void addData(List<DBPackageModel> list, boolean isTablet, List<String> availableDateList, List<ContentsEntity.PackageDownloadState> stateList) {
    for (int i = 0; i < list.size(); i++) {
      DBPackageModel packageModel = list.get(i);
      if (packageModel.getId() != 0 && !keyList.contains(packageModel.getId())) {
        keyList.add(packageModel.getId());
        data.add(new ContentsEntity(packageModel, isTablet, availableDateList.get(i), stateList.get(i)));
      }
    }
  }

  public int count() {
    return data.size();
  }

  public ContentsEntity getData(int index) {
    return data.get(index);
  }

  public List<ContentsEntity>getList(){
    return data;
  }

  /**
   * Replaces the entry at index without touching keyList, so duplicate checks still use the old
   * entry's id.
   */
  public void setData (ContentsEntity entity,int index){
    data.set(index,entity);
  }

  public void removeAll() {
    data.clear();
    keyList.clear();
  }
}
